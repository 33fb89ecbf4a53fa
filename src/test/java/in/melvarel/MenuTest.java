/*
 * Drives the app's menu screens from start to finish under Robolectric against a local backend.
 * Each test opens a locality's menu through AppRun, acts on views by id or by their visible text,
 * then checks the screen, the Cart singleton, the app's static fields and the backend's request
 * log. setUp gives every test a fresh backend and an empty cart and tab map; tearDown stops
 * whichever backend the field holds, including one that restartWith swapped in. The private
 * helpers wrap the repeated steps: waiting for a load, picking a date or tab, finding a dish card
 * or cart row, reading the latest dialog and following the next activity. Seed prices make the
 * checkout rules traceable: Filter Coffee costs Rs. 40 and Masala Dosa Rs. 110, so one of each is
 * 150.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import backend.Backend;
import backend.DishListLacks;

/** Menu by period and date, notice, filters, dish cards, cart bar and panel, dish and chef profiles, Sides and Cart, checkout rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTest {

    /**
     * Title and message of the delivery-charge dialog, joined the way latestMessage joins them;
     * the leading bar stands for an empty title. The dialog appears when the subtotal is below Rs.
     * 200, e.g. 150 or 180, but not at exactly 200.
     */
    private static final String DELIVERY = "|Your order subtotal is less than Rs. 200.0. Delivery charges of Rs. 30.0 will apply. Do you want to proceed?";
    /**
     * Shown instead of the delivery dialog when the subtotal is below the period's minimum. A
     * single Filter Coffee at Rs. 40 triggers it; once a dosa is added, the total of 150 passes on
     * to the delivery check.
     */
    private static final String MINIMUM = "Minimum Order Amount|Your order amount should be at least Rs. 100";
    /**
     * Not final: restartWith stops this backend and stores a new one here, so tearDown always
     * stops the current one.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Each test gets its own backend, so the request log and demand counts start empty.
        backend = AppRun.startBackend();
        // The cart is a singleton and the tab map is static, so both would carry one test's items
        // and lists into the next unless cleared here.
        Cart.getInstance().clearCart();
        MainActivity.tabDishListMap.clear();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server's port is released.
        backend.stop();
    }

    /**
     * Counts as a login for the app: the tests expect a favourite or a checkout to go on only
     * after this user row is in the local database.
     */
    private static void logIn() {
        User user = new User();
        user.setObjectId("u1");
        user.setFirstName("Asha");
        user.setEmail("asha@example.com");
        user.setPhoneNumber("9876500001");
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser(user);
    }

    /** Waits for the end of the menu's load (its loading view hides when the tabs are rebuilt). */
    private static void loaded(MainActivity menu) throws InterruptedException {
        // The wait fails the test, not just times out, so a load that never ends shows up as "menu
        // load".
        assertTrue("menu load", AppRun.waitFor(() -> menu.findViewById(R.id.avloadingIndicatorView).getVisibility() == View.GONE));
    }

    /** Taps the date strip's n-th date and waits for that date's menu. */
    private static void openDate(MainActivity menu, int n) throws InterruptedException {
        // The date strip opens only after the date bar is clicked, so tapping its text comes
        // second.
        menu.findViewById(R.id.dateBar).performClick();
        // Taps by the formatted label, which the menu itself built, so the text always matches a
        // date on the strip. Index 0 is the first menu date.
        assertTrue(AppRun.tap(menu.findViewById(R.id.scrollableDates), menu.formattedMenuDates.get(n)));
        // Picking a date starts a new menu load; without this wait the page would still hold the
        // old date's dishes.
        loaded(menu);
    }

    /** Tomorrow's menu: every period can be ordered whatever the time of day. */
    private static MainActivity openTomorrow() throws Exception {
        // The menu opens on today's date.
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Index 1 is the day after the first menu date, where no period's ordering window has
        // closed.
        openDate(menu, 1);
        return menu;
    }

    private static void openTab(MainActivity menu, String period) throws InterruptedException {
        // Finds the tab by its label, so a period name with a space, such as Evening Snacks, works
        // as well.
        assertTrue(AppRun.tap(menu.findViewById(R.id.tabs), period));
        loaded(menu);
    }

    /** The list of the page on show. */
    private static ListView page(Activity host) {
        // Reads whichever page the pager has selected, so the result changes after openTab or
        // openDate.
        ViewPager pager = host.findViewById(R.id.viewpager);
        // instantiateItem hands back the fragment that already exists for that position instead of
        // building a second one; its root view is the dish list.
        return (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static List<String> names(ListView list) {
        // Reads the adapter, not the child views, so dishes scrolled out of sight are included, in
        // adapter order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Dish) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The card of a dish on the page on show, scrolled into view. */
    private static View card(Activity host, String dish) {
        ListView list = page(host);
        // indexOf returns -1 for a missing dish, which the assertion turns into a readable
        // failure.
        int i = names(list).indexOf(dish);
        assertTrue(dish + " listed", i >= 0);
        // Scrolls so the dish's row becomes a child view. Off-screen rows have no view until they
        // are laid out.
        list.setSelection(i);
        // Measures and lays the list out again at its current size so setSelection takes effect
        // now rather than on a later frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children are numbered from the first visible row. If row 4 is the first one shown, dish
        // 6 is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Taps the cart bar's total and lets the panel slide open. */
    private static void openPanel(Activity host) throws InterruptedException {
        // A tap on the total is what asks the sliding panel to open.
        host.findViewById(R.id.cart_total).performClick();
        SlidingUpPanelLayout panel = host.findViewById(R.id.sliding_layout);
        // Advances the looper 20 ms at a time for at most 100 steps, about two seconds of
        // simulated time. computeScroll moves the panel's slide forward, which idling alone does
        // not.
        for (int i = 0; i < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
        // Fails the test if the panel is still sliding or closed after those steps.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    /** A row of a cart list (the panel's or the Cart screen's). */
    private static View row(ListView list, String dish) {
        // Searches only rows that exist as views, so a dish scrolled out of the cart list is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the row's dish name, so the same helper works for the panel and the Cart
            // screen.
            if (text(list.getChildAt(i), R.id.dish_name).equals(dish)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(dish + " not in the cart list");
    }

    private static int count(Activity host) {
        // Counts the adapter's items on the page on show, including dishes that are off screen.
        return page(host).getAdapter().getCount();
    }

    private static void click(View card, int id) {
        // performClick returns false when the view has no click listener, so a button that is
        // hidden or not wired fails here.
        assertTrue(card.findViewById(id).performClick());
        // Lets the click's posted work run, so the cart, card and bar are updated before the next
        // assertion.
        AppRun.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // getLatestAlertDialog gives the most recent alert even after it is dismissed, so the
        // message can be read after the app has moved on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no title set, the result begins with the bar, as DELIVERY does.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    private static void ok() {
        // Presses the positive button of the most recent alert, for example to clear the cart or
        // to go on despite a delivery charge.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's action can start a load or an activity, so the queued work is run first.
        AppRun.idle();
    }

    private static void startedForResult(Activity host, Class<?> expected) {
        // Takes the next start-for-result request from the host's queue, so each call checks a
        // fresh start and two checks need two starts.
        assertEquals(expected.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // follow comes from AppRun; a null result means nothing was started.
        Activity next = AppRun.follow(from);
        // Compares classes with null allowed, so "nothing opened" fails the assertion instead of
        // throwing in the cast.
        assertEquals(expected, next == null ? null : next.getClass());
        return expected.cast(next);
    }

    // menu by period

    @Test
    public void periodTabsFollowTheSettingsAndATabChangeLoadsThatPeriod() throws Exception {
        // The menu opens on whichever tab the time of day selects.
        MainActivity menu = AppRun.openMenu("Koramangala");
        // The tab names and order come from the server's settings; Dinner is at index 3.
        assertEquals(List.of("Breakfast", "Lunch", "Evening Snacks", "Dinner"), List.of(MainActivity.categoryArray));
        assertEquals(List.of("7-11AM", "12-3PM", "4:30-6:30PM", "7:30-10:30PM"), List.of(MainActivity.categoryOrderTimeArray));
        // Picks a tab other than the current one so the tap really switches and triggers a load.
        // When Dinner is showing, Lunch is used.
        String other = menu.currentPage == 3 ? "Lunch" : "Dinner";
        openTab(menu, other);
        // The request names the hub, today's date and the tab's period, so it proves the tab
        // switch loaded that period.
        assertTrue(backend.requestLog().contains("GET menu?hub=hub1&date=" + MainActivity.todaysDate + "&v=3&periodOfDay=" + other));
        // The seed has 8 Lunch dishes and 7 Dinner dishes.
        assertEquals(other.equals("Lunch") ? 8 : 7, count(menu));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheRetryDialogWhoseOkLoadsAgain() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        String live = SplashActivity.serverApiUrl;
        // A socket bound to port 0 and then closed leaves a free port with nothing listening on
        // it, so the menu request is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            SplashActivity.serverApiUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        String other = menu.currentPage == 3 ? "Lunch" : "Dinner";
        AppRun.tap(menu.findViewById(R.id.tabs), other);
        // Waits for the failed request to come back before the clock is moved forward.
        AppRun.settle(500);
        // Moves the main looper's clock forward so delayed work, including the retry dialog, runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Error connecting to server|We couldn't connect to our server, Tap OK to retry.", latestMessage());

        // Restores the live address before OK, so the retry that OK starts reaches the working
        // backend.
        SplashActivity.serverApiUrl = live;
        ok();
        loaded(menu);
        // The retry loads the same period the failed tap asked for.
        assertEquals(other.equals("Lunch") ? 8 : 7, count(menu));
    }

    @Test
    public void aMenuDishTheDishListLacksIsAskedForOnceMoreNotForever() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        // From here on the backend's dish list leaves out d102 while the menu still names it.
        DishListLacks.on(backend, "d102");
        menu.findViewById(R.id.dateBar).performClick();
        assertTrue(AppRun.tap(menu.findViewById(R.id.scrollableDates), menu.formattedMenuDates.get(1)));
        // The dish list request for the first menu date after today, Breakfast being the first
        // tab.
        String dishes = "GET dish?hub=hub1&date=" + MainActivity.menuDates.get(1) + "&v=4&periodOfDay=Breakfast";
        // The first fetch plus one more fetch for the missing dish makes at least two identical
        // requests.
        assertTrue(AppRun.waitFor(() -> backend.requestLog().stream().filter(dishes::equals).count() >= 2));
        // Gives a third fetch time to appear; the count staying at 2 shows the app does not keep
        // asking.
        AppRun.settle(2000);
        assertEquals(2, backend.requestLog().stream().filter(dishes::equals).count());
    }

    // date strip

    @Test
    public void anotherDateEmptiesTheCartAndShowsThatDatesMenu() throws Exception {
        MainActivity menu = openTomorrow();
        // The date bar shows the text that dateFormattedDateMap gives for the label that was
        // picked.
        assertEquals(menu.dateFormattedDateMap.get(menu.formattedMenuDates.get(1)), text(menu.getWindow().getDecorView(), R.id.dateBar));
        click(card(menu, "Masala Dosa"), R.id.quantity_increase);
        assertEquals(1, Cart.getInstance().getQuantity());

        // Moving to another date clears the cart: the count drops from 1 to 0 and the bar reads 0.
        openDate(menu, 2);
        assertEquals(0, Cart.getInstance().getQuantity());
        assertEquals("0", text(menu.getWindow().getDecorView(), R.id.cartCounter));
        // The new date's menu is loaded starting from its first period, Breakfast.
        assertTrue(backend.requestLog().contains("GET menu?hub=hub1&date=" + MainActivity.menuDates.get(2) + "&v=3&periodOfDay=Breakfast"));
        // That date's Breakfast has 5 dishes.
        assertEquals(5, count(menu));
        openDate(menu, 0);
        // Date 0 is shown as "Today's Menu", and the order date returns to today.
        assertEquals("Today's Menu", text(menu.getWindow().getDecorView(), R.id.dateBar));
        assertEquals(MainActivity.todaysDate, MainActivity.orderDate);
    }

    /**
     * Lets a lambda throw JSON exceptions while it edits the seed data.
     */
    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** Restarts the backend on edited seed data, the app's setting pointing at it. */
    private void restartWith(Edit edit) throws Exception {
        // Starts from the same seed file each time, so edits never pile up across restarts.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile("menu-data", ".json");
        // The edited data goes to a temporary file, so the seed file itself stays untouched.
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        // Port 0 lets the system pick a free port; backend.url() reports the one that was chosen.
        backend = Backend.start(0, file);
        // The app reads its server address from this preference; commit writes it at once, before
        // the next screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("serverApiUrl", backend.url()).commit();
    }

    @Test
    public void withTodayClosedThePreOrderButtonLoadsTheFirstMenuDate() throws Exception {
        restartWith(data -> {
            // With no orders in the seed, nothing earlier affects the empty-day dialog.
            data.put("orders", new JSONArray());
            JSONObject menus = data.getJSONObject("menus").getJSONObject("hub1");
            for (Iterator<String> it = menus.keys(); it.hasNext(); ) {
                JSONArray items = menus.getJSONArray(it.next());
                for (int i = 0; i < items.length(); i++) {
                    // Gives every menu item of hub1 the same days list, so today is no longer a
                    // menu date, as the next assertions check.
                    items.getJSONObject(i).put("days", new JSONArray("[1,2]"));
                }
            }
        });
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Opening the menu with today closed shows the pre-order dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(MainActivity.menuDates.contains(MainActivity.todaysDate));
        // The button names the first date that has a menu.
        assertEquals("Pre-order for " + menu.formattedMenuDates.get(0), text(dialog.getWindow().getDecorView(), R.id.preOrderAlertbutton));
        dialog.findViewById(R.id.preOrderAlertbutton).performClick();
        assertFalse(dialog.isShowing());
        loaded(menu);
        // The pre-order button makes the first menu date the order date and loads it, which has 5
        // Breakfast dishes.
        assertEquals(MainActivity.menuDates.get(0), MainActivity.orderDate);
        assertEquals(5, count(menu));
    }

    /** Opens Evening Snacks (a two-word period) for ordering from 00:00 IST to the given time. */
    private void snacksOrderableUntil(int endHour, int endMinute) throws Exception {
        // Index 2 of the periods list is Evening Snacks, matching the tab order.
        restartWith(data -> data.getJSONArray("periods").getJSONObject(2)
                .put("beginHour", 0).put("beginMinute", 0).put("endHour", endHour).put("endMinute", endMinute));
    }

    @Test
    public void todaysTwoWordPeriodCanBeOrderedOnlyWhileItsWindowLasts() throws Exception {
        snacksOrderableUntil(23, 59);
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Leaves the snacks tab first so that coming back to it loads it again.
        openTab(menu, "Dinner");
        openTab(menu, "Evening Snacks");
        // While the window is open, the "time gone" view stays hidden and the plus button shows.
        assertEquals(View.GONE, menu.findViewById(R.id.timeGoneForCategoryView).getVisibility());
        assertEquals(View.VISIBLE, card(menu, "Samosa Chaat").findViewById(R.id.quantity_increase).getVisibility());
        // Closes this menu so that the next openMenu builds a new one on the restarted backend.
        menu.onBackPressed();

        // An end of 00:00 leaves no window at all.
        snacksOrderableUntil(0, 0);  // its window has passed: the tabs rebuilt no longer count it
        menu = AppRun.openMenu("Koramangala");
        openTab(menu, "Dinner");
        openTab(menu, "Evening Snacks");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.timeGoneForCategoryView).getVisibility());
    }

    // notice

    @Test
    public void theNoticeButtonOpensTheNamedTabOrElseNotifications() throws Exception {
        // The last argument names the tab that the notice's button opens.
        backend.setInterstitialNotification("hub1", "Rainy evening", "Dinner may be late today.", "images/notice.png", "See dinner", "Dinner");
        MainActivity menu = AppRun.openMenu("Koramangala");
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).containsAll(List.of("Rainy evening", "Dinner may be late today.", "See dinner")));
        notice.findViewById(R.id.btnBadWeatherButton).performClick();
        assertFalse(notice.isShowing());
        // The Dinner notice's button moves the pager to page 3, the Dinner tab.
        assertEquals(3, ((ViewPager) menu.findViewById(R.id.viewpager)).getCurrentItem());
        loaded(menu);
        menu.onBackPressed();

        // "offers" is not the name of any tab, so the button opens the notifications screen
        // instead.
        backend.setInterstitialNotification("hub1", "Offers", "Refer a friend today.", "images/notice.png", "See offers", "offers");
        menu = AppRun.openMenu("Koramangala");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBadWeatherButton).performClick();
        next(menu, NotificationAndOfferActivity.class);
    }

    // filters

    private static void applyFilter(MainActivity menu) {
        // Applying reads the drawer's current controls; changing a control alone does not refilter
        // the list.
        click(menu.findViewById(R.id.right_drawer), R.id.applyFilterButton);
    }

    @Test
    public void filtersNarrowAndSortTheListsAndResetRestoresThem() throws Exception {
        // Tomorrow's Breakfast, with 5 dishes.
        MainActivity menu = openTomorrow();
        List<String> all = names(page(menu));
        assertEquals(5, all.size());
        shadowOf(menu).clickMenuItem(R.id.action_filter);

        // Unticks non-veg, which drops Egg Bhurji with Pav.
        menu.findViewById(R.id.nonVegCheck).performClick();
        applyFilter(menu);
        assertEquals(List.of("Masala Dosa", "Aloo Paratha with Curd", "Filter Coffee", "Fruit Bowl"), names(page(menu)));

        menu.findViewById(R.id.nonVegCheck).performClick();
        // Sorting by price, ascending: Filter Coffee at 40, then Fruit Bowl, then Aloo Paratha at
        // its Rs. 99 deal, Masala Dosa at 110 and Egg Bhurji last.
        menu.findViewById(R.id.priceSort).performClick();
        applyFilter(menu);
        assertEquals(List.of("Filter Coffee", "Fruit Bowl", "Aloo Paratha with Curd", "Masala Dosa", "Egg Bhurji with Pav"), names(page(menu)));

        menu.findViewById(R.id.excludeSoldOut).performClick();
        ((SeekBar) menu.findViewById(R.id.rangebar)).setProgress(100);
        applyFilter(menu);
        assertEquals(List.of("Filter Coffee", "Fruit Bowl", "Aloo Paratha with Curd"), names(page(menu)));
        // The drawer's high label follows the seek bar's value.
        assertEquals("Rs. 100", text(menu.findViewById(R.id.right_drawer), R.id.priceHigh));

        // Ticking the Salad cuisine narrows the three dishes down to Fruit Bowl.
        assertTrue(AppRun.tap(menu.findViewById(R.id.cuisineList), "Salad"));
        applyFilter(menu);
        assertEquals(List.of("Fruit Bowl"), names(page(menu)));

        // Reset clears every control, and applying then brings back the original list in its
        // original order.
        menu.findViewById(R.id.resetFilter).performClick();
        applyFilter(menu);
        assertEquals(all, names(page(menu)));
    }

    @Test
    public void aFilterMatchingNothingSaysOopsAndTheSavedFilterSurvivesTheNextMenuLoad() throws Exception {
        MainActivity menu = openTomorrow();
        shadowOf(menu).clickMenuItem(R.id.action_filter);
        ((SeekBar) menu.findViewById(R.id.rangebar)).setProgress(10);
        applyFilter(menu);
        assertEquals("Oops|No dishes found which match your filter selection", latestMessage());
        // When nothing matches, the list is left as it was instead of being emptied.
        assertEquals(5, count(menu));

        ((SeekBar) menu.findViewById(R.id.rangebar)).setProgress(500);
        // Non-veg is still ticked by default here, so this click unticks it.
        menu.findViewById(R.id.nonVegCheck).performClick();
        applyFilter(menu);
        openTab(menu, "Lunch");
        // The saved filter is still in the static typeBasis when the Lunch tab loads, so Lunch
        // comes up already filtered.
        assertEquals("('1')", MainActivity.typeBasis);
        // Lunch without non-veg dishes, under the 500 ceiling: Chicken Biryani is absent.
        assertEquals(List.of("Paneer Butter Masala Meal", "Penne Arrabbiata", "Curd Rice", "Greek Salad", "Gulab Jamun", "Masala Chaas"), names(page(menu)));

        menu.findViewById(R.id.resetFilter).performClick();
        // Resetting without applying still clears what the next load uses, so Dinner shows all 7
        // dishes.
        openTab(menu, "Dinner");
        assertEquals(7, count(menu));
    }

    // dish cards

    @Test
    public void plusAndMinusFollowTheCartModeAndMaximumRules() throws Exception {
        MainActivity menu = openTomorrow();
        View dosa = card(menu, "Masala Dosa");
        // After a click the list rebuilds its rows, so the card is looked up again before it is
        // read.
        click(dosa, R.id.quantity_increase);
        dosa = card(menu, "Masala Dosa");
        assertEquals("1", text(dosa, R.id.quantity));
        assertEquals("ITEM IN BAG", text(dosa, R.id.quantity_text));

        for (int i = 0; i < 3; i++) {
            // Fruit Bowl allows 2, so the third tap shows the maximum dialog and the cart holds
            // the dosa plus 2 bowls, 3 items.
            click(card(menu, "Fruit Bowl"), R.id.quantity_increase);
        }
        assertEquals("Maximum Quantity Reached|You have reached the maximum available quantity for this meal", latestMessage());
        assertEquals(3, Cart.getInstance().getQuantity());
        // One minus leaves 1 bowl, which makes a cart of 2.
        click(card(menu, "Fruit Bowl"), R.id.quantity_decrease);
        assertEquals("1", text(card(menu, "Fruit Bowl"), R.id.quantity));
        assertEquals(2, Cart.getInstance().getQuantity());
        // A sold-out dish has no plus button.
        assertEquals(View.GONE, card(menu, "Egg Bhurji with Pav").findViewById(R.id.quantity_increase).getVisibility());

        openTab(menu, "Lunch");
        // The cart holds Breakfast items, so adding a Lunch dish asks to clear it and adds
        // nothing.
        click(card(menu, "Chicken Biryani"), R.id.quantity_increase);
        assertEquals("|Your cart contains items from a different menu. Adding items from the current menu will remove the existing items. Do you want to clear your cart?", latestMessage());
        assertEquals(2, Cart.getInstance().getQuantity());
        // OK empties the cart, and the tap after it adds the dish.
        ok();
        assertEquals(0, Cart.getInstance().getQuantity());
        assertEquals("0", text(menu.getWindow().getDecorView(), R.id.cartCounter));
        click(card(menu, "Chicken Biryani"), R.id.quantity_increase);
        assertEquals("Lunch", Cart.getInstance().getMode());
        // The cart switches to Lunch, and Chicken Biryani costs Rs. 220.
        assertEquals(220, Cart.getInstance().getSubTotal(), 0.001);
    }

    @Test
    public void favouriteNeedsALoginAndIsKeptOnTheServer() throws Exception {
        MainActivity menu = openTomorrow();
        openTab(menu, "Lunch");
        click(card(menu, "Chicken Biryani"), R.id.dish_fav);
        // The user is not logged in yet, so the toast appears and nothing is sent.
        assertEquals("You need to be logged in to mark a dish as favourite!", ShadowToast.getTextOfLatestToast());

        logIn();
        click(card(menu, "Chicken Biryani"), R.id.dish_fav);
        assertTrue(AppRun.waitFor(() -> backend.requestLog().contains("POST dish/markUserFavourite")));
        // Switching away and back reloads Lunch, now with the user's favourites in the request.
        openTab(menu, "Dinner");
        openTab(menu, "Lunch");
        assertTrue(backend.requestLog().contains("GET dish?isFav=true&userId=u1&hub=hub1&date=" + MainActivity.orderDate + "&v=4&periodOfDay=Lunch"));
        // The first Lunch dish is already a favourite in the seed.
        assertTrue(((Dish) page(menu).getAdapter().getItem(0)).getIsFav());  // Paneer Butter Masala Meal
        assertTrue(((Dish) page(menu).getAdapter().getItem(1)).getIsFav());  // Chicken Biryani
        assertFalse(((Dish) page(menu).getAdapter().getItem(2)).getIsFav());

        click(card(menu, "Paneer Butter Masala Meal"), R.id.dish_image);
        DishProfileActivity profile = next(menu, DishProfileActivity.class);
        // Unmarking from the dish profile also reaches the server; the reload below shows the
        // first dish is no longer a favourite.
        profile.findViewById(R.id.dish_description_fav).performClick();
        assertTrue(AppRun.waitFor(() -> backend.requestLog().contains("POST dish/unmarkUserFavourite")));
        profile.finish();
        openTab(menu, "Dinner");
        openTab(menu, "Lunch");
        assertFalse(((Dish) page(menu).getAdapter().getItem(0)).getIsFav());
    }

    @Test
    public void stealAndSuperTagsShowOnlyOnTheirOwnDishesAndIWantThisSendsOneDemand() throws Exception {
        // A steal-meal image link turns on the steal tag.
        restartWith(data -> data.put("stealMealLink", "images/steal-meal.png"));
        MainActivity menu = openTomorrow();
        View paratha = card(menu, "Aloo Paratha with Curd");
        assertEquals(View.VISIBLE, paratha.findViewById(R.id.steal_meal_tag).getVisibility());
        // The seed gives this dish a deal price of 99 and a "Morning Deal" tag, and the tag shows
        // only on this card.
        assertEquals("Rs. 99", text(paratha, R.id.dish_override_price));
        assertEquals("Morning Deal", text(paratha, R.id.super_tag));
        assertEquals(View.VISIBLE, paratha.findViewById(R.id.super_tag).getVisibility());
        // The tag's image is fetched from the backend.
        assertTrue(AppRun.waitFor(() -> backend.requestLog().contains("GET images/steal-meal.png")));
        assertEquals(View.GONE, card(menu, "Masala Dosa").findViewById(R.id.steal_meal_tag).getVisibility());
        for (String plain : List.of("Masala Dosa", "Egg Bhurji with Pav", "Filter Coffee", "Fruit Bowl")) {
            assertEquals(plain, View.GONE, card(menu, plain).findViewById(R.id.super_tag).getVisibility());
        }
        AppRun.screenshot(menu, new File("target/menu-card.png"));

        View bhurji = card(menu, "Egg Bhurji with Pav");
        assertEquals("Sold Out", text(bhurji, R.id.available_stock));
        click(bhurji, R.id.iWantThisButton);
        assertEquals("Your request has been sent", ShadowToast.getTextOfLatestToast());
        // The demand is sent in the background, so the test waits for the backend to count it.
        assertTrue(AppRun.waitFor(() -> backend.demand("d103") == 1));
        click(card(menu, "Egg Bhurji with Pav"), R.id.iWantThisButton);
        // A second tap on the same dish only shows a toast.
        assertEquals("You've already sent an request!", ShadowToast.getTextOfLatestToast());
        // Gives a stray second request time to arrive; the count staying at 1 confirms none was
        // sent.
        AppRun.settle(300);
        assertEquals(1, backend.demand("d103"));
    }

    @Test
    public void aCardShowsNoPriceTheMenuHidesNorTheIWantThisItsRowShowedBefore() throws Exception {
        // The hidePrice menu flag is turned on.
        restartWith(data -> data.getJSONObject("menuFlags").put("hidePrice", true));
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Waits for the page to fill, as openMenu may return before the dishes arrive.
        assertTrue(AppRun.waitFor(() -> count(menu) > 0));
        ListView list = page(menu);
        for (String dish : names(list)) {  // one of them is discounted
            assertEquals(dish, View.GONE, card(menu, dish).findViewById(R.id.dish_override_price).getVisibility());
        }

        int soldOut = 0;
        // Stops at the first dish with no available quantity; the list must contain one, since
        // nothing bounds the loop.
        while (((Dish) list.getAdapter().getItem(soldOut)).getAvailableQuantity() > 0) {
            soldOut++;
        }
        String period = ((Dish) list.getAdapter().getItem(soldOut)).getPeriodOfDay();
        // Makes only the sold-out dish's period orderable, so its row shows the request button.
        MainActivity.categoriesOrderable.clear();
        MainActivity.categoriesOrderable.add(period);
        // Builds the row through the adapter directly, without the list laying it out.
        View row = list.getAdapter().getView(soldOut, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iWantThisButton).getVisibility());
        MainActivity.categoriesOrderable.clear();  // the period's window ends with the menu open
        // Reuses that row for position 0, a dish in stock, with no period orderable: the recycled
        // row must hide the button it showed before.
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.iWantThisButton).getVisibility());
    }

    // cart bar and panel

    @Test
    public void cartBarAndPanelFollowEveryChange() throws Exception {
        MainActivity menu = openTomorrow();
        View root = menu.getWindow().getDecorView();
        click(card(menu, "Masala Dosa"), R.id.quantity_increase);
        click(card(menu, "Filter Coffee"), R.id.quantity_increase);
        click(card(menu, "Filter Coffee"), R.id.quantity_increase);
        assertEquals("3", text(root, R.id.cartCounter));
        // Dosa 110 plus 2 coffees at 40 each makes Rs. 190.
        assertEquals("Rs. 190.00", text(root, R.id.cart_total));

        openPanel(menu);
        ListView panel = menu.findViewById(R.id.cart_list);
        // The panel has one row per dish, not per unit.
        assertEquals(2, panel.getAdapter().getCount());
        click(row(panel, "Filter Coffee"), R.id.quantity_increase);
        assertEquals("3", text(row(panel, "Filter Coffee"), R.id.quantity));
        assertEquals("4", text(root, R.id.cartCounter));
        // A third coffee adds 40, giving 230.
        assertEquals("Rs. 230.00", text(root, R.id.cart_total));
        click(row(panel, "Masala Dosa"), R.id.quantity_decrease);
        assertEquals("3", text(root, R.id.cartCounter));
        // Removing the dosa takes off 110: 3 coffees make 120.
        assertEquals("Rs. 120.00", text(root, R.id.cart_total));
    }

    // dish and chef profiles

    @Test
    public void dishProfileShowsTheServersReviewsAndKeepsItsOwnCart() throws Exception {
        MainActivity menu = openTomorrow();
        click(card(menu, "Egg Bhurji with Pav"), R.id.dish_image);
        // Egg Bhurji is sold out, so its profile's plus button shows a dialog.
        DishProfileActivity soldOut = next(menu, DishProfileActivity.class);
        soldOut.findViewById(R.id.quantity_increase_desription).performClick();
        assertEquals("Sold Out|Sorry, this meal is already sold out", latestMessage());

        openTab(menu, "Lunch");
        click(card(menu, "Paneer Butter Masala Meal"), R.id.dish_image);
        DishProfileActivity profile = next(menu, DishProfileActivity.class);
        View root = profile.getWindow().getDecorView();
        // The description arrives from the server after the screen opens.
        assertTrue(AppRun.waitFor(() -> text(root, R.id.dishProfileDescription).startsWith("Paneer in a tomato")));
        assertEquals("Paneer in a tomato butter gravy with two rotis, rice and salad.\n\nServes 1", text(root, R.id.dishProfileDescription));
        assertTrue(AppRun.texts(root.findViewById(R.id.dish_description_review_list)).containsAll(List.of("Priya S.", "Rich gravy and soft rotis, tastes homemade.", "Rahul K.")));

        root.findViewById(R.id.dish_description_fav).performClick();
        assertEquals("You need to be logged in to mark a dish as favourite!", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.quantity_increase_desription).performClick();
        assertEquals("1", text(root, R.id.quantity));
        // The profile's own cart bar shows Rs. 180 for one meal.
        assertEquals("Rs. 180.00", text(root, R.id.cart_total));
        openPanel(profile);
        assertEquals(1, ((ListView) profile.findViewById(R.id.cart_list)).getAdapter().getCount());

        root.findViewById(R.id.checkout_button).performClick();
        // 180 is below 200, so the delivery dialog shows; with no login, OK then leads to sign-in.
        assertEquals(DELIVERY, latestMessage());
        ok();
        next(profile, SignInActivity.class);
    }

    @Test
    public void dishProfileCheckoutAsksForTheStoredMinimum() throws Exception {
        restartWith(data -> {
            JSONArray periods = data.getJSONArray("periods");
            for (int i = 0; i < periods.length(); i++) {
                // Raises every period's minimum to 150.
                periods.getJSONObject(i).put("minimumOrderAmount", 150);
            }
        });
        MainActivity menu = openTomorrow();
        click(card(menu, "Masala Dosa"), R.id.dish_image);
        DishProfileActivity profile = next(menu, DishProfileActivity.class);
        profile.findViewById(R.id.quantity_increase_desription).performClick();
        profile.findViewById(R.id.checkout_button).performClick();
        // One dosa at 110 is below the 150 read from the server's settings.
        assertEquals("Minimum Order Amount|Your order amount should be at least Rs. 150", latestMessage());
    }

    @Test
    public void chefProfileShowsWhatTheServerSays() throws Exception {
        MainActivity menu = openTomorrow();
        openTab(menu, "Lunch");
        click(card(menu, "Paneer Butter Masala Meal"), R.id.chef_image);
        ChefActivity chef = next(menu, ChefActivity.class);
        View root = chef.getWindow().getDecorView();
        // Waits for the chef details, which load after the screen opens.
        assertTrue(AppRun.waitFor(() -> text(root, R.id.chef_description).startsWith("Arjun")));
        assertEquals("Chef Arjun Malhotra", text(root, R.id.chef_name));
        assertEquals("North Indian Specialist", text(root, R.id.chef_title));
        assertEquals("3107 Meals Served", text(root, R.id.total_meals_served));
        // A chef with no ratings in the seed has the rating row hidden.
        assertEquals(View.GONE, root.findViewById(R.id.rating_info).getVisibility());
        // The screen asks for the xhdpi version of the featured image, matching the screen
        // qualifier in @Config.
        assertTrue(AppRun.waitFor(() -> backend.requestLog().contains("GET images/chef/featured-c2-xhdpi.jpg")));
        AppRun.screenshot(chef, new File("target/chef.png"));
    }

    @Test
    public void chefProfileWithoutAFeaturedImageStillShowsTheChef() throws Exception {
        // a server whose chef record carries no featuredChefImage
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same chef JSON, which has no featured image field.
        server.createContext("/", exchange -> {
            byte[] body = "{\"averageRating\":0,\"numberOfRatings\":0,\"totalMealsServed\":3107,\"description\":\"Arjun ran a dhaba kitchen.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the app straight at this server; the shared backend is left running.
            SplashActivity.serverApiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ChefActivity chef = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ChefActivity.class)
                    .putExtra("chefId", "c2").putExtra("chefName", "Arjun Malhotra"));
            View root = chef.getWindow().getDecorView();
            assertTrue(AppRun.waitFor(() -> text(root, R.id.chef_description).equals("Arjun ran a dhaba kitchen.")));
            assertEquals("Arjun Malhotra", text(root, R.id.chef_name));
            assertEquals("3107 Meals Served", text(root, R.id.total_meals_served));
            // The image spinner hides even though there is no image to load.
            assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.progressBarForChefImageLoading).getVisibility() == View.GONE));
        } finally {
            // Stops the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }

    // checkout from the menu

    @Test
    public void checkoutAsksForTheMinimumThenTheDeliveryChargeThenALogin() throws Exception {
        MainActivity menu = openTomorrow();
        View checkout = menu.findViewById(R.id.checkout_button);
        click(card(menu, "Filter Coffee"), R.id.quantity_increase);
        checkout.performClick();
        // Filter Coffee alone is 40, which is below the minimum of 100.
        assertEquals(MINIMUM, latestMessage());

        click(card(menu, "Masala Dosa"), R.id.quantity_increase);
        checkout.performClick();
        // Adding a dosa makes 150: above the minimum but below 200, so the delivery dialog shows.
        assertEquals(DELIVERY, latestMessage());
        ok();
        next(menu, SignInActivity.class);

        // A second dosa makes 260, so no dialog appears.
        click(card(menu, "Masala Dosa"), R.id.quantity_increase);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        checkout.performClick();
        // The same alert is still the latest, which proves checkout opened no new dialog.
        assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());
        next(menu, SignInActivity.class);
        // The static checkForSignupFlow records that sign-in was reached from the cart.
        assertEquals("cart", MainActivity.checkForSignupFlow);

        logIn();
        checkout.performClick();
        // Once logged in, checkout goes to address selection and expects a result back.
        startedForResult(menu, AddressActivity.class);
    }

    @Test
    public void loggingInAtCheckoutAtTheFreeDeliveryAmountGivesCreditsNoDeliveryChargeAndEndsOnTheMenu() throws Exception {
        // Leaves the credit rule unread, so it is taken from the login.
        MainActivity.creditApplyLimitType = null;  // as installed: no wallet read yet
        MainActivity menu = openTomorrow();
        openTab(menu, "Dinner");
        click(card(menu, "Veg Hakka Noodles"), R.id.quantity_increase);
        // Noodles and Gulab Jamun together make exactly 200, which is not below 200.
        click(card(menu, "Gulab Jamun"), R.id.quantity_increase);  // Rs. 200: checkout goes on without the dialog
        menu.findViewById(R.id.checkout_button).performClick();
        SignInActivity signUp = next(menu, SignInActivity.class);
        signUp.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(signUp, LoginActivity.class);
        ((TextView) login.findViewById(R.id.email)).setText("asha@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("secret123");
        login.findViewById(R.id.login_button).performClick();
        // A successful login closes the login screen, and the next screens are started from it.
        assertTrue(AppRun.waitFor(() -> login.isFinishing()));
        AddressActivity address = next(login, AddressActivity.class);
        Intent under = shadowOf(login).getNextStartedActivity();  // started before it: the menu, back on top (sign-up and login close)
        assertEquals(MainActivity.class.getName(), under.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings the existing menu to the front and closes the screens
        // above it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, under.getFlags());
        ListView list = address.findViewById(R.id.address_list);
        // Picks the first saved address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CheckoutActivity checkout = next(address, CheckoutActivity.class);
        View screen = checkout.getWindow().getDecorView();
        // The total is 200 minus 50 in credits, 150, and delivery is free at 200.
        assertTrue(AppRun.waitFor(() -> text(screen, R.id.checkout_total).equals("Rs. 150.00")));
        assertEquals("- Rs. 50.00", text(screen, R.id.checkout_credit_discount));
        assertEquals("Free", text(screen, R.id.checkout_delivery_charge));
        checkout.findViewById(R.id.checkout_place_order).performClick();
        // The order is placed in the background, so the test waits until a screen has been
        // started.
        assertTrue(AppRun.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null));
        OrderSuccessActivity success = next(checkout, OrderSuccessActivity.class);
        // The success screen repeats the credit and the total.
        assertTrue(AppRun.texts(success.getWindow().getDecorView()).containsAll(List.of("-Rs. 50.00", "Rs. 150.00")));
    }

    // Sides and Cart

    @Test
    public void sidesListTheCheapDishesOfTheCartsMenuAndTheCartScreenChecksOut() throws Exception {
        MainActivity menu = openTomorrow();
        openTab(menu, "Lunch");
        click(card(menu, "Paneer Butter Masala Meal"), R.id.quantity_increase);
        menu.findViewById(R.id.sides_button).performClick();
        SidesMenuActivity sides = AppRun.follow(menu);
        // Sides waits for its progress dialog to close and for its page to hold 3 dishes.
        assertTrue(AppRun.waitFor(() -> !sides.pd.isShowing() && page(sides).getAdapter().getCount() == 3));
        // Sides lists three cheaper Lunch dishes, not the whole Lunch menu.
        assertEquals(List.of("Curd Rice", "Gulab Jamun", "Masala Chaas"), names(page(sides)));
        View bar = sides.findViewById(R.id.bottom_cart);
        assertEquals("1", text(bar, R.id.cartCounter));
        click(card(sides, "Curd Rice"), R.id.quantity_increase);
        // The meal at 180 plus Curd Rice at 90 makes Rs. 270.
        assertEquals("Rs. 270.00", text(bar, R.id.cart_total));
        AppRun.screenshot(sides, new File("target/sides.png"));
        logIn();
        sides.findViewById(R.id.checkout_button).performClick();
        startedForResult(sides, AddressActivity.class);

        bar.findViewById(R.id.cart_total).performClick();
        CartActivity cart = next(sides, CartActivity.class);
        ListView rows = cart.findViewById(R.id.cart_list);
        // The Cart screen's rows change the same cart: minus on the meal and plus, plus, minus on
        // Curd Rice leave 2 × 90, which is 2 items and Rs. 180.
        click(row(rows, "Paneer Butter Masala Meal"), R.id.quantity_decrease);
        click(row(rows, "Curd Rice"), R.id.quantity_increase);
        click(row(rows, "Curd Rice"), R.id.quantity_increase);
        click(row(rows, "Curd Rice"), R.id.quantity_decrease);
        assertEquals("2", text(cart.findViewById(R.id.bottom_cart), R.id.cartCounter));
        // This screen writes the total with one decimal place.
        assertEquals("Rs. 180.0", text(cart.findViewById(R.id.bottom_cart), R.id.cart_total));
        cart.findViewById(R.id.checkout_button).performClick();
        startedForResult(cart, AddressActivity.class);

        sides.findViewById(R.id.checkout_button).performClick();
        // 180 is below 200, so the delivery dialog shows.
        assertEquals(DELIVERY, latestMessage());
        click(card(sides, "Curd Rice"), R.id.quantity_decrease);
        sides.findViewById(R.id.checkout_button).performClick();
        // One fewer Curd Rice makes 90, which is below the minimum of 100.
        assertEquals(MINIMUM, latestMessage());
        click(card(sides, "Curd Rice"), R.id.quantity_decrease);
        assertEquals(0, Cart.getInstance().getQuantity());

        sides.finish();
        openTab(menu, "Dinner");
        // Sides left the menu's own Dinner list untouched.
        assertEquals(7, count(menu));
    }

    @Test
    public void sidesFiltersItsOwnListsOfTheCartsPeriodAndKeepsItsFilterOverAResume() throws Exception {
        MainActivity menu = openTomorrow();
        click(card(menu, "Masala Dosa"), R.id.quantity_increase);
        menu.findViewById(R.id.sides_button).performClick();
        // Built with its own controller so that pause and resume can be driven by hand below.
        ActivityController<SidesMenuActivity> sides = Robolectric.buildActivity(SidesMenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertTrue(AppRun.waitFor(() -> !sides.get().pd.isShowing()));  // its menu loaded
        assertEquals(List.of("Aloo Paratha with Curd", "Filter Coffee", "Fruit Bowl"), names(page(sides.get())));  // Breakfast, not Lunch and Dinner
        // Tab 0 is Breakfast: the menu's list still has its 5 dishes after Sides filtered its own
        // copy.
        assertEquals(5, MainActivity.tabDishListMap.get(0).size());  // the menu's Breakfast list is its own

        shadowOf(sides.get()).clickMenuItem(R.id.action_filter);
        assertTrue(AppRun.tap(sides.get().findViewById(R.id.cuisineList), "Salad"));
        click(sides.get().findViewById(R.id.right_drawer), R.id.applyFilterButton);
        // Only one dish matches, and it is still shown rather than treated as no result.
        assertEquals(List.of("Fruit Bowl"), names(page(sides.get())));  // one match is a match
        // A pause and resume must not clear the Salad choice in the drawer.
        sides.pause().resume();
        click(sides.get().findViewById(R.id.right_drawer), R.id.applyFilterButton);
        assertEquals(List.of("Fruit Bowl"), names(page(sides.get())));  // Salad still checked
    }

    @Test
    public void aSidesTabLeftWhileItsMenuLoadsStopsPolling() throws Exception {
        MainActivity menu = openTomorrow();
        menu.findViewById(R.id.sides_button).performClick();
        // With an empty cart, Sides has one tab for each period.
        SidesMenuActivity sides = AppRun.follow(menu);  // an empty cart: a tab a period
        assertTrue(AppRun.waitFor(() -> !sides.pd.isShowing()));
        assertTrue(AppRun.tap(sides.findViewById(R.id.tabs), "Lunch"));
        // Runs the main looper alone, at most 500 times about 20 ms apart, until Lunch's 8 dishes
        // arrive. The simulated clock does not move, so timed polls are not reached.
        for (int i = 0; i < 500 && DownloadDishMenu.menu_size != 8; i++) {
            Thread.sleep(20);
            AppRun.idle();  // Lunch's menu comes in; the clock stays, so its poll has not looked yet
        }
        assertEquals(8, DownloadDishMenu.menu_size);
        assertTrue(AppRun.tap(sides.findViewById(R.id.tabs), "Dinner"));
        assertTrue(AppRun.waitFor(() -> !sides.pd.isShowing()));
        // Sixty simulated seconds let any poll left over from Lunch run; it must not reopen the
        // progress dialog or show an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Page 3 is Dinner, the tab that was tapped last.
        assertEquals(3, ((ViewPager) sides.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(sides.pd.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog == null || !dialog.isShowing());  // no "Couldn't download menu"
    }

    @Test
    public void leavingSidesWithBackKeepsTheCartTheMenusBarShows() throws Exception {
        MainActivity menu = openTomorrow();
        openTab(menu, "Lunch");
        click(card(menu, "Paneer Butter Masala Meal"), R.id.quantity_increase);
        menu.findViewById(R.id.sides_button).performClick();
        ActivityController<SidesMenuActivity> sides = Robolectric.buildActivity(SidesMenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertTrue(AppRun.waitFor(() -> !sides.get().pd.isShowing() && page(sides.get()).getAdapter().getCount() == 3));
        click(card(sides.get(), "Curd Rice"), R.id.quantity_increase);
        // Back closes Sides; the calls below follow the order a device uses.
        sides.get().onBackPressed();
        sides.pause();
        // The menu comes back before Sides is destroyed, so it must read the cart as Sides left
        // it.
        menu.onRestart();  // the menu shows again, then Sides is destroyed
        sides.stop().destroy();
        // The meal at 180 plus Curd Rice at 90 makes 270, which is what the menu's bar shows.
        assertEquals("Rs. 270.00", text(menu.findViewById(R.id.bottom_cart), R.id.cart_total));
        menu.findViewById(R.id.checkout_button).performClick();
        // 270 is not below 200, so checkout goes straight to sign-in.
        next(menu, SignInActivity.class);  // 270: no dialog, on to the login
    }
}
