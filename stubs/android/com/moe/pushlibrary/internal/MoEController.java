// Stand-in for the MoEngage SDK's MoEController (not the real SDK): there is no MoEngage server
// to register the device with, so a requested retry of the device registration is only logged.
package com.moe.pushlibrary.internal;

import android.content.Context;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;

public final class MoEController {

    private MoEController() {
    }

    public static void scheduleDeviceRegistrationCall(Context context) {
        Log.d(MoEHelper.TAG, "device registration call requested (no MoEngage server in the stand-in)");
    }
}
