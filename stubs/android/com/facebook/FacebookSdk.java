// Stand-in for the Facebook SDK's FacebookSdk (not the real SDK; Facebook is never reached):
// sdkInitialize does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
    }
}
