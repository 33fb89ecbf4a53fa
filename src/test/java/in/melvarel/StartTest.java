/*
 * Robolectric tests of the app's launch flow, from the locality screen to the day's menu, the
 * closed-hub screen and the exit path, each run against a local Backend. setUp resets static app
 * state and starts a fresh backend; tearDown stops whichever backend the field then holds. Tests
 * read the same JSON endpoints the app reads, through read, get and getArray, and compare what the
 * server returned with what the screens show. Helpers find the page the ViewPager shows, wait for
 * the intent an activity starts, and recompute which meal period the app should pick for the
 * current minute.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import backend.Backend;

/** Start: launcher, locality, hub configuration, today's menu, closed hub, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Replaced in unreachableServerOffersRetryThatLoadsTheLocalities by a backend restarted on the
     * same port, so tearDown stops the restarted one.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Cart, the menu categories, the chosen hub and the locality-to-hub map are static and
        // outlive a test in the same JVM, so they are cleared before each test to keep one test's
        // cart or hub from leaking into the next.
        Cart.getInstance().clearCart();
        MainActivity.categoriesOrderable.clear();
        SplashActivity.hubId = null;
        UserLocationActivity2.localityHubId.clear();
        backend = AppRun.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void pickingALocalityShowsTodaysFirstOrderablePeriodFromTheServer() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");

        JSONObject config = get("hubConfiguration?hubId=hub1");
        String today = config.getString("todaysDate");
        String period = firstOrderablePeriod(config);
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
        // The server names periods with underscores and categoryArray holds them with spaces, so a
        // period such as A_B must show as the pager title "A B".
        assertEquals(period.replace("_", " "), MainActivity.categoryArray[pager.getCurrentItem()]);
        assertEquals(today, MainActivity.orderDate);
        assertEquals("KORAMANGALA", ((TextView) menu.findViewById(R.id.locality_name_toolbar)).getText().toString());

        // the dishes of that period's menu, named as the server's dish list names them
        String query = "?hub=hub1&date=" + today + "&periodOfDay=" + period;
        // Joins each menu item's dish id to the dish list by id to get the names the app should
        // list for this hub, date and period.
        JSONArray items = getArray("menu" + query + "&v=3").getJSONObject(0).getJSONArray("menuItems");
        JSONArray dishes = getArray("dish" + query + "&v=4");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            for (int j = 0; j < dishes.length(); j++) {
                if (dishes.getJSONObject(j).getString("id").equals(items.getJSONObject(i).getString("dish"))) {
                    expected.add(dishes.getJSONObject(j).getString("name"));
                }
            }
        }
        // Fails if the join found a different number of names than there are menu items, such as
        // when a menu item's dish id is missing from the dish list.
        assertEquals(items.length(), expected.size());
        // Both sides are sorted, so only the set of names is checked, not the order the list shows
        // them in.
        assertEquals(sorted(expected), sorted(shownDishNames(menu)));
    }

    @Test
    public void savedLocalityGoesStraightToTheMenu() throws Exception {
        // Opening the menu saves HSR Layout as the locality, so a fresh launch below must skip the
        // locality list.
        AppRun.openMenu("HSR Layout");

        Activity gate = AppRun.follow(AppRun.launch());
        assertTrue(gate instanceof UserLocationActivity2);
        Intent next = nextStarted(gate);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The locality list stays hidden because the saved locality sends the gate straight on to
        // the menu.
        assertEquals(View.GONE, gate.findViewById(R.id.user_location_list).getVisibility());
        JSONObject config = get("hubConfiguration?hubId=hub1");
        assertEquals("HSR Layout", next.getStringExtra("userLocality"));
        assertEquals(config.getString("todaysDate"), next.getStringExtra("todayDate"));
        assertEquals(config.getString("todaysDate"), next.getStringExtra("orderDate"));
        // Only the count of menu dates is compared; the intent carries them as strings.
        assertEquals(config.getJSONArray("menuDates").length(), next.getStringArrayListExtra("menuDates").size());
        assertEquals("hub1", SplashActivity.hubId);
    }

    @Test
    public void anotherHubWithoutMenuDatesEmptiesTheCartAndOpensClosedActivityWhichChangesTheLocality() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        Dish dish = (Dish) currentList(menu).getAdapter().getItem(0);
        // A cart item is added so the test can show that switching to another hub empties the
        // cart.
        Cart.getInstance().addToCart(dish, dish.getObjectId(), 1, 0);

        Activity form = openLocalityForm(menu, "CHANGE");
        assertTrue(AppRun.tap(form.findViewById(R.id.type_location_list), "Yelahanka"));
        Activity gate = AppRun.follow(form);
        // finishing in onCreate, it gets no onStart/onResume on a device: create() only
        Intent intent = nextStarted(gate);
        assertTrue(intent.getStringArrayListExtra("menuDates").isEmpty());
        // The hub's menu dates are empty, so MainActivity finishes during create and its next
        // started activity is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(main.isFinishing());
        Activity closed = AppRun.follow(main);
        assertTrue(closed instanceof ClosedActivity);
        assertEquals("hub2", SplashActivity.hubId);
        assertTrue(Cart.getInstance().isEmpty());

        // On the closed screen the button reads CHANGE LOCALITY rather than CHANGE.
        form = openLocalityForm(closed, "CHANGE LOCALITY");
        assertTrue(AppRun.tap(form.findViewById(R.id.type_location_list), "Koramangala"));
        assertEquals(MainActivity.class.getName(), nextStarted(AppRun.follow(form)).getComponent().getClassName());
        assertEquals("hub1", SplashActivity.hubId);
    }

    @Test
    public void backOnTheMenuEndsTheApp() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        menu.onBackPressed();
        assertTrue(menu.isFinishing());

        Intent exit = shadowOf(menu).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // Marks how many requests the backend had seen, so only requests made after the exit
        // intent are checked below.
        int requests = backend.requestLog().size();
        Activity gate = AppRun.start(exit);
        assertTrue(gate instanceof UserLocationActivity2);
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        // it loads no hub list on the way out
        AppRun.settle(500);
        // Requests made while opening the menu come before the mark and are left out of the check.
        for (String request : backend.requestLog().subList(requests, backend.requestLog().size())) {
            assertFalse(request, request.startsWith("GET hub"));
        }
    }

    @Test
    public void localityFormFiltersAndReloadsTheMenuForTheNewLocality() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        Activity form = openLocalityForm(menu, "CHANGE");
        EditText input = (EditText) form.findViewById(R.id.type_location_input);
        ListView list = (ListView) form.findViewById(R.id.type_location_list);
        TextView empty = (TextView) form.findViewById(R.id.type_location_empty);

        // A filter of lay keeps both localities containing Layout, so the match ignores case and
        // position within the name.
        input.setText("lay");
        assertEquals(List.of("HSR Layout", "BTM Layout"), items(list));
        input.setText("Whitefield");
        assertTrue(items(list).isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        input.setText("btm");
        // Lets the filter result reach the list before the tap looks for BTM Layout.
        AppRun.idle();
        assertTrue(AppRun.tap(list, "BTM Layout"));

        Activity gate = AppRun.follow(form);
        MainActivity reloaded = AppRun.start(nextStarted(gate));
        // The reloaded menu counts as loaded once at least one dish view is on screen.
        assertTrue(AppRun.waitFor(() -> AppRun.dishCount(reloaded.getWindow().getDecorView()) > 0));
        assertEquals("BTM LAYOUT", ((TextView) reloaded.findViewById(R.id.locality_name_toolbar)).getText().toString());
        // The chosen locality is saved in preferences, which is what lets a later launch skip the
        // list.
        assertEquals("BTM Layout", RuntimeEnvironment.getApplication()
                .getSharedPreferences(UserLocationActivity2.LOCALITY_PREFERENCES, Context.MODE_PRIVATE)
                .getString(UserLocationActivity2.KEY_USER_LOCALITY, null));
    }

    @Test
    public void menuIsAppliedOnlyWhenEveryDishOfItIsStoredForItsDateAndHub() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
        // Turns the pager title back into the server's underscore form for the menu query.
        String period = MainActivity.categoryArray[pager.getCurrentItem()].replace(" ", "_");
        String query = "menu?hub=hub1&date=" + MainActivity.orderDate + "&v=3&periodOfDay=" + period;

        // openMenu stored this menu's dishes, so the unchanged server menu must pass.
        assertTrue(SplashActivity.checkIfAllDishesPresentInDB(getArray(query)));

        JSONArray missingDish = getArray(query);
        // Adds an item with a dish id that was never stored, so not every dish is present.
        missingDish.getJSONObject(0).getJSONArray("menuItems").put(new JSONObject().put("dish", "d999"));
        assertFalse(SplashActivity.checkIfAllDishesPresentInDB(missingDish));

        JSONArray otherHub = getArray(query);
        // Same dishes, but the menu is marked for another hub, so the check must also match the
        // hub.
        otherHub.getJSONObject(0).put("hub", "hub2");
        assertFalse(SplashActivity.checkIfAllDishesPresentInDB(otherHub));
    }

    @Test
    public void unreachableServerOffersRetryThatLoadsTheLocalities() throws Exception {
        // The port is read before stopping, so the restarted backend answers on the URL the app
        // already uses.
        int port = new URL(backend.url()).getPort();
        backend.stop();
        Activity gate = AppRun.follow(AppRun.launch());
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error connecting to server", shadowOf(dialog).getTitle().toString());

        // Restarted before Retry is pressed, so the retry reaches a live server.
        backend = Backend.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> items((ListView) gate.findViewById(R.id.user_location_list))
                .contains("Koramangala")));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Activity openLocalityForm(Activity screen, String button) throws Exception {
        // The tap is asserted true, so the test fails if no view with that text was tapped.
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), button));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Both the menu and the closed screen open the locality form with this msg extra.
        assertEquals("Show Form Menu", intent.getStringExtra("msg"));
        Activity form = AppRun.start(intent);
        assertTrue(form instanceof TypeLocationActivity);
        return form;
    }

    /** Waits until the activity starts another and returns that intent. */
    private static Intent nextStarted(Activity from) throws Exception {
        // A one-element array holds the result because a lambda cannot assign a local variable;
        // getNextStartedActivity takes the intent from the queue, so it is kept the first time it
        // is non-null.
        Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    /** The list of the page the menu shows (the page laid out where the pager has scrolled to). */
    private static ListView currentList(MainActivity menu) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // with pages as wide as the pager at w360dp xhdpi, that is 720 px, page 1 has left 720
            // and is shown when scrollX is 720.
            if (page.getLeft() == pager.getScrollX() && page instanceof ListView) {
                return (ListView) page;
            }
        }
        // Reaching here means no ListView page lines up with the scroll position.
        throw new AssertionError("no page shown");
    }

    private static List<String> shownDishNames(MainActivity menu) {
        ListView list = currentList(menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Dish) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter check in the loop condition yields an empty list when the list has no
        // adapter yet, such as while the data is still loading.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            out.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return out;
    }

    /** Today's first period whose window (less the cut-off) holds this minute, as the app rules; else the first. */
    private static String firstOrderablePeriod(JSONObject config) throws Exception {
        // Rebuilds the app's choice from the hub configuration so the test does not depend on the
        // time of day it runs.
        String today = config.getString("todaysDate");
        List<String> categories = new ArrayList<>();
        JSONArray dates = config.getJSONArray("menuDates");
        for (int i = 0; i < dates.length(); i++) {
            if (dates.getJSONObject(i).getString("date").equals(today)) {
                // Today's categories come from the comma-separated string of the menuDates entry
                // whose date is today.
                Collections.addAll(categories, dates.getJSONObject(i).getString("categories").split(","));
            }
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        // The minute of the day in Asia/Kolkata; 12:30 gives 12 * 60 + 30 = 750.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int cutOff = config.getInt("cutOffMinTime");
        String first = null;
        String orderable = null;
        int firstOrder = Integer.MAX_VALUE;
        int orderableOrder = Integer.MAX_VALUE;
        JSONArray settings = config.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            JSONObject s = settings.getJSONObject(i);
            if (!categories.contains(s.getString("category"))) {
                continue;
            }
            int order = s.getInt("displayOrder");
            if (order < firstOrder) {
                firstOrder = order;
                first = s.getString("category");
            }
            // Both window ends are moved earlier by the cut-off: 11:00 to 15:00 with a cut-off of
            // 60 gives 600 to 840, so 750 is orderable and 600 itself is not.
            int begin = s.getInt("beginHour") * 60 + s.getInt("beginMinute") - cutOff;
            int end = s.getInt("endHour") * 60 + s.getInt("endMinute") - cutOff;
            // Among periods open now, the lowest displayOrder wins.
            if (begin < minute && minute < end && order < orderableOrder) {
                orderableOrder = order;
                orderable = s.getString("category");
            }
        }
        // Today must list at least one category that has a setting.
        assertNotNull(first);
        return orderable != null ? orderable : first;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private String read(String path) throws Exception {
        // try-with-resources closes the stream; the body is decoded as UTF-8.
        try (InputStream in = new URL(backend.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(read(path));
    }

    private JSONArray getArray(String path) throws Exception {
        return new JSONArray(read(path));
    }
}
