// Stand-in for the MoEngage SDK's MoEHelper (not the real SDK; the analytics service is not
// rebuilt): events handed to trackEvent and the logout are written to the log under TAG, and the
// activity lifecycle calls are accepted and do nothing.
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class MoEHelper {

    public static final String TAG = "MoEngage";

    private static MoEHelper instance;

    public MoEHelper(Context context) {
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper(context);
        }
        return instance;
    }

    public void trackEvent(String eventName, JSONObject attributes) {
        Log.d(TAG, "trackEvent " + eventName + " " + (attributes == null ? "{}" : attributes.toString()));
    }

    public void logoutUser() {
        Log.d(TAG, "logoutUser");
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }
}
