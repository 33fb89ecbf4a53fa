package in.melvarel;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.Backend;

/**
 * Starts the app under Robolectric, outside surefire, against the backend replacement:
 *   mvn -q test-compile exec:java [-Dlocality=NAME]
 * Prints the launcher's screen and draws it to launch.png; given a locality, taps it and
 * goes on to the menu that opens (menu.png).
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
                Activity activity = AppRun.follow(AppRun.launch());
                AppRun.waitFor(() -> false == AppRun.texts(activity.getWindow().getDecorView()).isEmpty());
                show(activity, "launch.png");
                String locality = System.getProperty("locality");
                if (locality != null) {
                    AppRun.tap(activity.getWindow().getDecorView(), locality);
                    final Activity[] next = new Activity[1];
                    AppRun.waitFor(() -> {
                        try {
                            next[0] = AppRun.follow(activity);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return next[0] != null;
                    });
                    AppRun.settle(6000);
                    show(next[0], "menu.png");
                }
            } finally {
                backend.stop();
            }
        }

        private static void show(Activity activity, String png) throws Exception {
            System.out.println("== " + activity.getClass().getSimpleName());
            AppRun.dump(activity.getWindow().getDecorView());
            System.out.println("screenshot: " + AppRun.screenshot(activity, new File(png)).getAbsolutePath());
        }
    }
}
