// Stand-in for the MoEngage SDK's MoEHelperUtils (not the real SDK): debug logging is off, and
// the InstanceID route is always available (the InstanceID stand-in is compiled with the app).
package com.moe.pushlibrary.utils;

public final class MoEHelperUtils {

    private MoEHelperUtils() {
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    public static boolean canUseInstanceID() {
        return true;
    }
}
