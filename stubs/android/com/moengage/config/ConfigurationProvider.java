// Stand-in for the MoEngage SDK's ConfigurationProvider (not the real SDK): the push token is
// kept in the stand-in's preferences ("moengage_standin", key "gcm_token"); the GCM sender ID is
// the app manifest's <meta-data android:name="MOE_SENDER_ID">, or null when none is set.
package com.moengage.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ConfigurationProvider {

    private static final String PREFS = "moengage_standin";
    private static final String KEY_GCM_TOKEN = "gcm_token";

    private static ConfigurationProvider instance;

    public static synchronized ConfigurationProvider getInstance() {
        if (instance == null) {
            instance = new ConfigurationProvider();
        }
        return instance;
    }

    public String getSenderIdIfAny(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object senderId = info.metaData.get("MOE_SENDER_ID");
                return senderId == null ? null : String.valueOf(senderId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Own package always exists.
        }
        return null;
    }

    public void setGCMToken(Context context, String token) {
        if (token == null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_GCM_TOKEN).apply();
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_GCM_TOKEN, token).apply();
        }
    }
}
