package com.parse;

import in.melvarel.MelvarelApplication;

/**
 * The app's Application as the tests run it (robolectric.properties): Robolectric makes one for
 * each test in the same class loader, where Parse would be started twice, so the last test's
 * Parse is let go first.
 */
public class TestApplication extends MelvarelApplication {

    @Override
    public void onCreate() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        super.onCreate();
    }
}
