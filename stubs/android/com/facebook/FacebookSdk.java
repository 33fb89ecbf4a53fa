// Stand-in for the Facebook SDK's FacebookSdk (not the real SDK; Facebook is never reached):
// sdkInitialize only keeps the application Context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
