package in.melvarel;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.Backend;

/**
 * Starts the app under Robolectric, outside surefire, against the backend replacement:
 *   mvn -q test-compile exec:java [-Dlocality=NAME]
 * Prints the screen the launcher opens (the locality list) and draws it to launch.png; given a
 * locality, taps it and goes on to the menu that opens, or the closed screen (menu.png).
 */
public class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "launched OK" : "launch failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class LaunchApp {
        @Test
        public void launch() throws Exception {
            Backend backend = AppRun.startBackend();
            try {
                // the launcher hands over to the locality gate at once; wait for the server's localities
                Activity activity = AppRun.follow(AppRun.launch());
                ListView localities = (ListView) activity.findViewById(R.id.user_location_list);
                AppRun.waitFor(() -> localities.getAdapter() != null && localities.getCount() > 0);
                show(activity, "launch.png");
                String locality = System.getProperty("locality");
                if (locality != null) {
                    if (!AppRun.tap(activity.getWindow().getDecorView(), locality)) {
                        throw new AssertionError("no locality \"" + locality + "\" on the list");
                    }
                    // the menu, or the closed screen it hands over to when the hub has no menu dates
                    Activity next = open(activity);
                    while (next != null && next.isFinishing()) {
                        next = open(next);
                    }
                    if (next == null) {
                        throw new AssertionError("nothing opened after \"" + locality + "\"");
                    }
                    AppRun.settle(6000);
                    show(next, "menu.png");
                }
            } finally {
                backend.stop();
            }
        }

        /**
         * Waits for the activity that {@code from} starts and creates it as a device does: one that
         * finishes in onCreate is neither started nor resumed.
         */
        private static Activity open(Activity from) throws Exception {
            final Intent[] intent = new Intent[1];
            AppRun.waitFor(() -> (intent[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
            if (intent[0] == null) {
                return null;
            }
            Class<? extends Activity> cls = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent[0]).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            AppRun.idle();
            return controller.get();
        }

        private static void show(Activity activity, String png) throws Exception {
            System.out.println("== " + activity.getClass().getSimpleName());
            AppRun.dump(activity.getWindow().getDecorView());
            System.out.println("screenshot: " + AppRun.screenshot(activity, new File(png)).getAbsolutePath());
        }
    }
}
