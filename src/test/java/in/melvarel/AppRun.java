package in.melvarel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Test helpers: the backend replacement, the launcher, waiting for the server's answers, and a look at the screen. */
public class AppRun {

    /** Starts the backend replacement on a free port and points the app's settings at it. */
    public static Backend startBackend() {
        Backend backend = Backend.start(0);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("serverApiUrl", backend.url())
                .putString("gatewayUrl", backend.url() + "gateway/")
                .commit();
        return backend;
    }

    /** Starts the launcher activity as the launcher does; the system's permission dialog it opens last is left aside. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = start(intent);
        shadowOf(launcher).getNextStartedActivity();
        return launcher;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} started last, or null when it started none. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : AppRun.<T>start(next);
    }

    /** From the launcher: picks the locality as a user would and waits for the menu's dishes to show. */
    public static MainActivity openMenu(String locality) throws Exception {
        final Activity gate = follow(launch());
        if (!(gate instanceof MainActivity)) {
            waitFor(() -> shadowOf(gate).peekNextStartedActivity() != null || tap(gate.getWindow().getDecorView(), locality));
        }
        final Activity[] menu = {gate};
        waitFor(() -> {
            try {
                if (!(menu[0] instanceof MainActivity)) {
                    Activity next = follow(gate);
                    menu[0] = next == null ? gate : next;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return menu[0] instanceof MainActivity && dishCount(menu[0].getWindow().getDecorView()) > 0
                    && menu[0].findViewById(R.id.avloadingIndicatorView).getVisibility() == View.GONE;
        });
        return (MainActivity) menu[0];
    }

    /** The dishes the visible menu lists show. */
    public static int dishCount(View v) {
        int count = 0;
        if (v instanceof android.widget.ListView && ((android.widget.ListView) v).getAdapter() instanceof DishCardAdapter) {
            count += ((android.widget.ListView) v).getAdapter().getCount();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                count += dishCount(((ViewGroup) v).getChildAt(i));
            }
        }
        return count;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (server answers arrive through it), moving
     * its clock along with real time so that delayed posts (the menu's polling) run too.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets the app run for a while (delayed posts and server answers). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Every visible text on the screen, in view order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    public static void dump(View v) {
        collect(v, new ArrayList<>(), "");
    }

    private static void collect(View v, List<String> out, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (text != null && !text.isEmpty()) {
            out.add(text);
        }
        if (indent != null) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                    + (text != null ? " \"" + text + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, indent == null ? null : indent + "  ");
            }
        }
    }

    /** Taps what shows the text, as a user would: a list row by its item, else the view itself. */
    public static boolean tap(View v, String text) {
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                }
            }
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p.performClick();
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (tap(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws the activity's window to a PNG (needs the NATIVE graphics mode). */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
