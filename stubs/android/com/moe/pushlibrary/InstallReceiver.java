// Stand-in for the MoEngage SDK's InstallReceiver (not the real SDK): an install-referrer
// BroadcastReceiver that records the "referrer" extra of the INSTALL_REFERRER broadcast in the
// stand-in's preferences ("moengage_standin", key "install_referrer"); nothing is sent anywhere.
package com.moe.pushlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        registerInstallation(context, intent);
    }

    public static void registerInstallation(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        context.getSharedPreferences("moengage_standin", Context.MODE_PRIVATE).edit()
                .putString("install_referrer", referrer).apply();
        Log.d(MoEHelper.TAG, "install referrer " + referrer);
    }
}
