/*
 * Drives the My Orders list, order details, invoice mail, dish ratings and the store prompt
 * through the app's real activities under Robolectric, against a backend that is started before
 * each test and stopped after it. Helpers log a user in through DBHelper, tap drawer rows, and
 * follow each activity the previous one started. The http helpers call the backend directly,
 * either to add or change orders or to read back what the app sent. Two static flags on the
 * adapters are shared across tests, so setUp resets them before each one.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/** My Orders, order details and the invoice e-mail; rating an order and the store prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersTest {

    /**
     * Set by setUp for each test. Tests also use it to inspect the request log and the mail
     * outbox, and to change the state of seeded orders.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = AppRun.startBackend();
        // This static flag outlives a test. Without this reset, a test that rates 4 stars would
        // leave the store prompt armed for whichever test runs next.
        ReviewAdapter.showPlayStoreRateDialog = false;
        // Static selection on the list adapter, cleared so that no order picked in an earlier test
        // carries into this one.
        OrderRecyclerAdapter.selectedOrder = null;
    }

    @After
    public void tearDown() {
        // aFailedInvoiceMailIsToldAsAFailure has already stopped the backend by the time this
        // runs, so stop is called twice in that test.
        backend.stop();
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Logs the user in the way the app stores a logged-in user. */
    private static void logIn(String objectId, String email) {
        User user = new User();
        user.setObjectId(objectId);
        user.setFirstName("Asha");
        user.setEmail(email);
        user.setPhoneNumber("9876500001");
        // The user row written here is what the app reads as the logged-in user. The objectId must
        // match the customer id the backend uses for that user's orders, such as u1.
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser(user);
    }

    /** The menu's drawer row, tapped as a user taps it (MainActivity acts on the group expanding). */
    private static <T extends Activity> T drawerRow(MainActivity menu, int row) throws Exception {
        ExpandableListView drawer = menu.findViewById(R.id.navigationDrawerList);
        // Clicks the child view at the row's position, passing that row's id, as a real tap on the
        // drawer would.
        drawer.performItemClick(drawer.getChildAt(row), row, drawer.getItemIdAtPosition(row));
        // Returns the activity the menu started, typed as whatever T the caller assigns it to.
        return AppRun.follow(menu);
    }

    private static MyOrdersActivity myOrders(int rows) throws Exception {
        // Drawer row 3 of the Koramangala menu leads to My Orders.
        MyOrdersActivity orders = drawerRow(AppRun.openMenu("Koramangala"), 3);
        RecyclerView list = orders.findViewById(R.id.order_list);
        // Waits until the adapter is attached and exactly rows children are laid out, so later
        // getChildAt calls find bound rows.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows));
        return orders;
    }

    private static View row(Activity orders, int i) {
        // getChildAt indexes laid-out children, which line up with adapter positions only while
        // the list has not scrolled.
        return ((RecyclerView) orders.findViewById(R.id.order_list)).getChildAt(i);
    }

    /** Asha's delivered order (her second row), opened from My Orders. */
    private static OrderDetailsActivity deliveredOrderDetails() throws Exception {
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(2);
        // Row 1 is order 100002, the delivered one that other tests show at Rs.230.00.
        row(orders, 1).findViewById(R.id.order_details_button).performClick();
        return AppRun.follow(orders);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the review screen from a row's "Rate" and waits for its dishes. */
    private static ReviewActivity rate(Activity orders, int i, int dishes) throws Exception {
        row(orders, i).findViewById(R.id.order_rate_button).performClick();
        ReviewActivity review = AppRun.follow(orders);
        ListView list = review.findViewById(R.id.review_list);
        // Counts laid-out dish rows, so dishes must equal the number of dishes in that order.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() == dishes));
        return review;
    }

    /** Touches a row's stars at the given star, as a finger does. */
    private static void touchStars(RatingBar bar, int stars) {
        // Aims 0.3 of a star before the right edge of the chosen star. For example, with 5 stars,
        // 200 px of usable width and stars = 4, x = left padding + 200 × 3.7 / 5 = left padding +
        // 148, which falls inside the fourth star rather than on a border.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (stars - 0.3f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up events share one down time t, and the up comes 40 ms later, so the bar
        // sees a single tap at one point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static RatingBar stars(ReviewActivity review, int i) {
        return ((ListView) review.findViewById(R.id.review_list)).getChildAt(i).findViewById(R.id.dish_rating);
    }

    /** The review box the stars opened: types the review and taps Submit. */
    private static void submitReview(String text) {
        // The latest dialog is the review box opened by the star touch, so this must run right
        // after touchStars.
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        ((EditText) box.findViewById(R.id.review_text_area)).setText(text);
        // The positive button is Submit, which sends the rating.
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean toast(String text) {
        // Checks only the most recent toast, so an earlier matching toast followed by another one
        // fails.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** A call straight to the backend replacement (to set up orders the seed does not have). */
    private String http(String method, String path, String body) {
        try {
                // Paths are joined straight onto the backend URL, so callers pass them without a
                // leading slash, for example order?userId=u1.
                HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
            c.setRequestMethod(method);
            // GET calls pass a null body, so nothing is written and no content type is set.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For status 400 and above, HttpURLConnection.getInputStream throws. Reading the error
            // stream instead returns the error body as text.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Rethrown unchecked so the helper can be called inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Places a cash order for tomorrow's lunch for u1 and returns its id. */
    private String placeOrder() throws Exception {
        // Tomorrow in the Kolkata time zone, written as yyyyMMdd with no separators.
        String tomorrow = LocalDate.now(ZoneId.of("Asia/Kolkata")).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Cash order for customer u1 from hub1, slot s22, with 2 × dish d205 and no credits. The
        // id field of the created order is returned.
        return new JSONObject(http("POST", "order", "{\"customer\":{\"id\":\"u1\"},\"hub\":{\"id\":\"hub1\"},"
                + "\"deliveryAddress\":{\"fullAddress\":\"12, 5th Cross\",\"deliveryArea\":{\"name\":\"Koramangala\"}},"
                + "\"deliveryTimeSlot\":{\"id\":\"s22\"},\"orderDate\":\"" + tomorrow + "\",\"periodOfDay\":\"Lunch\","
                + "\"paymentMethod\":\"COD\",\"numberOfCredits\":0,\"orderItems\":[{\"dish\":{\"id\":\"d205\"},\"quantity\":2}]}"))
                .getString("id");
    }

    private double rating(String path) {
        try {
            // Reads the rating of the first element in the returned array only.
            return new JSONArray(http("GET", path, null)).getJSONObject(0).getDouble("rating");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String seededOrderId(int i) throws Exception {
        // Tests treat index 0 as row 0 (100001) and index 1 as row 1 (100002), so they rely on the
        // server listing orders in the same order as the screen.
        return new JSONArray(http("GET", "order?userId=u1", null)).getJSONObject(i).getString("id");
    }

    // ---- orders ------------------------------------------------------------------------------------

    @Test
    public void myOrdersListsIdentifierDateAmountAndStatus() throws Exception {
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(2);
        AppRun.screenshot(orders, new File("target/orders-list.png"));

        // Full weekday, two-digit day and short month, matching what a row shows as its date.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEEE, dd MMM");
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Kolkata"));
        View newest = row(orders, 0);
        assertEquals("100001", text(newest, R.id.order_identifier));
        assertEquals(today.minusDays(1).format(day), text(newest, R.id.order_date));
        assertEquals("Rs.300.00", text(newest, R.id.order_amount));          // 180 + 2 x 60, free delivery
        assertEquals("DELIVERED", text(newest, R.id.order_status_button));
        // The status label must carry a left-hand icon.
        assertTrue(((TextView) newest.findViewById(R.id.order_status_button)).getCompoundDrawables()[0] != null);
        View older = row(orders, 1);
        assertEquals("100002", text(older, R.id.order_identifier));
        assertEquals(today.minusDays(3).format(day), text(older, R.id.order_date));
        assertEquals("Rs.230.00", text(older, R.id.order_amount));          // 250 less 20 credits
        // The empty-state text stays hidden when orders exist.
        assertEquals(View.GONE, orders.findViewById(R.id.no_orders).getVisibility());
    }

    @Test
    public void aPromoCodeOfTheTextNullStillTakesOffTheCredits() throws Exception {
        // Sets the literal text null as the promo code on the delivered order. The amount below
        // shows the credit deduction is still applied.
        backend.setPromoCode(seededOrderId(1), "null");
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(2);
        assertEquals("Rs.230.00", text(row(orders, 1), R.id.order_amount));  // 250 less 20 credits
    }

    @Test
    public void aUserWithoutOrdersSeesNoOrdersFromTheProfile() throws Exception {
        logIn("u2", "vikram@example.com");
        // Drawer row 0 is the profile screen, and its previous-orders button opens My Orders.
        Activity profile = drawerRow(AppRun.openMenu("Koramangala"), 0);
        profile.findViewById(R.id.viewPreviousOrderButton).performClick();
        MyOrdersActivity orders = AppRun.follow(profile);
        TextView none = orders.findViewById(R.id.no_orders);
        assertTrue(AppRun.waitFor(() -> none.getVisibility() == View.VISIBLE));
        assertEquals("You have not placed any orders yet", none.getText().toString());
        // Confirms the list was requested for u2 rather than taken from an earlier user.
        assertTrue(backend.requestLog().contains("GET order?userId=u2"));
    }

    @Test
    public void detailsShowItemsAndTotalsAndEmailInvoiceSendsTheMail() throws Exception {
        OrderDetailsActivity details = deliveredOrderDetails();
        AppRun.screenshot(details, new File("target/order-details.png"));

        // Collects every text in the window. The list is passed as the assertion message so a
        // failure shows what was on screen.
        List<String> texts = AppRun.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("#100002"));
        assertTrue(texts.contains("Butter Chicken with Naan"));
        // Line items use two decimals while the subtotal and totals below use one, so both forms
        // are checked.
        assertTrue(texts.contains("Rs. 250.00"));                           // 1 x 250
        assertTrue(texts.contains("Rs. 250.0"));                            // subtotal
        assertTrue(texts.contains("-Rs. 20.0"));                            // credits used
        assertTrue(texts.contains("Rs. 230.0"));                            // total
        TextView status = details.findViewById(R.id.status_order_detail);
        // The status background is a plain color drawable whose color matches the delivered color
        // resource.
        assertEquals(details.getResources().getColor(R.color.order_delivered),
                ((ColorDrawable) status.getBackground()).getColor());

        assertTrue(AppRun.tap(details.getWindow().getDecorView(), "Email Invoice"));
        // The success toast is awaited first, then the outbox is polled separately, because the
        // mail may land after the toast.
        assertTrue(AppRun.waitFor(() -> toast("Your invoice has been mailed to your registered email id")));
        assertTrue(AppRun.waitFor(() -> !backend.outbox().isEmpty()));
        Backend.Message mail = backend.outbox().get(backend.outbox().size() - 1);
        assertEquals("invoice", mail.kind);
        assertEquals("asha@example.com", mail.to);
        // The mail carries the display identifier 100002, not the server object id.
        assertEquals("100002", mail.code);

        details.findViewById(R.id.rate_and_review_button).performClick();
        // getNextStartedActivity consumes the intent. The extra must be the server id of the
        // order, not its display number.
        Intent rate = shadowOf(details).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(seededOrderId(1), rate.getStringExtra("orderObjectId"));
    }

    @Test
    public void aFailedInvoiceMailIsToldAsAFailure() throws Exception {
        OrderDetailsActivity details = deliveredOrderDetails();
        backend.stop();                                              // the network is down
        assertTrue(AppRun.tap(details.getWindow().getDecorView(), "Email Invoice"));
        // With the backend down, only the failure toast appears and the success text is never
        // shown.
        assertTrue(AppRun.waitFor(() -> toast("Something went wrong! Please try again later.")));
        assertFalse(ShadowToast.showedToast("Your invoice has been mailed to your registered email id"));
    }

    @Test
    public void pendingAndCancelledOrdersCannotBeRatedNorInvoiced() throws Exception {
        // The first order stays pending. The second is marked cancelled, so the list has four
        // rows: two seeded and two new.
        placeOrder();
        backend.markOrder(placeOrder(), "CANCELLED");
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(4);
        List<String> statuses = new ArrayList<>();
        View pending = null;
        for (int i = 0; i < 4; i++) {
            View r = row(orders, i);
            statuses.add(text(r, R.id.order_status_button));
            // Tapping Rate on any row that is not delivered must start nothing. The pending row is
            // kept for the details check below.
            if (!text(r, R.id.order_status_button).equals("DELIVERED")) {
                r.findViewById(R.id.order_rate_button).performClick();
                assertNull(shadowOf(orders).getNextStartedActivity());
                pending = text(r, R.id.order_status_button).equals("PENDING") ? r : pending;
            }
        }
        // Sorted because the test does not fix where the new orders appear among the seeded ones.
        Collections.sort(statuses);
        assertEquals(Arrays.asList("CANCELLED", "DELIVERED", "DELIVERED", "PENDING"), statuses);

        pending.findViewById(R.id.order_details_button).performClick();
        OrderDetailsActivity details = AppRun.follow(orders);
        // For a pending order, the rate button is gone and no Email Invoice text can be tapped.
        assertEquals(View.GONE, details.findViewById(R.id.rate_and_review_button).getVisibility());
        assertFalse(AppRun.tap(details.getWindow().getDecorView(), "Email Invoice"));
        assertEquals(details.getResources().getColor(R.color.order_pending),
                ((ColorDrawable) details.findViewById(R.id.status_order_detail).getBackground()).getColor());
    }

    // ---- ratings ------------------------------------------------------------------------------------

    @Test
    public void ratingADishPostsItAndTheListKeepsTheValue() throws Exception {
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(2);
        // Row 0, order 100001, has two dishes to rate.
        ReviewActivity review = rate(orders, 0, 2);
        AppRun.screenshot(review, new File("target/review.png"));
        RatingBar bar = stars(review, 0);
        touchStars(bar, 4);
        submitReview("Lovely paneer");
        assertTrue(AppRun.waitFor(() -> toast("Rating submitted")));
        assertEquals(4, bar.getRating(), 0.01);
        // A 4-star rating sets the flag that arms the store prompt on the next menu.
        assertTrue(ReviewAdapter.showPlayStoreRateDialog);

        // The review text reaches the dish profile for d201.
        JSONObject dish = new JSONObject(http("GET", "dish/profile?dishId=d201", null));
        assertEquals("Lovely paneer", dish.getJSONArray("ratings").getJSONObject(0).getString("review"));
        JSONObject saved = new JSONArray(http("GET", "rating?orderId=" + seededOrderId(0), null)).getJSONObject(0);
        assertEquals(4, saved.getDouble("rating"), 0.01);
        Review row = (Review) ((ListView) review.findViewById(R.id.review_list)).getItemAtPosition(0);
        // The list row now holds the server's rating id, which is what lets the second submit
        // below update instead of creating a new rating.
        assertEquals(saved.getString("id"), row.getObjectId());

        // rating the same dish again updates that rating by its id
        touchStars(bar, 2);
        submitReview("");
        String ratings = "rating?orderId=" + seededOrderId(0);
        assertTrue(AppRun.waitFor(() -> rating(ratings) == 2));
        // Both submits go out as POST rating, and the stored value changing to 2 shows the second
        // one updated the same rating.
        assertEquals(2, backend.requestLog().stream().filter(r -> r.equals("POST rating")).count());
    }

    @Test
    public void aServerErrorRevertsTheStarsWithItsToast() throws Exception {
        logIn("u1", "asha@example.com");
        MyOrdersActivity orders = myOrders(2);
        ReviewActivity review = rate(orders, 1, 1);
        backend.markOrder(seededOrderId(1), "PENDING");          // the server now refuses ratings
        RatingBar bar = stars(review, 0);
        touchStars(bar, 5);
        submitReview("Great");
        assertTrue(AppRun.waitFor(() -> toast("Technical error while submitting your rating")));
        // Gives the revert time to run after the error toast before the stars are read.
        AppRun.settle(200);
        assertEquals(0, stars(review, 0).getRating(), 0.01);
        // The star count label is reset along with the bar.
        assertEquals("(0/5)", text(((ListView) review.findViewById(R.id.review_list)).getChildAt(0), R.id.starNum));
    }

    @Test
    public void cancellingTheReviewBoxKeepsTheOldStarsAndSendsNothing() throws Exception {
        logIn("u1", "asha@example.com");
        ReviewActivity review = rate(myOrders(2), 0, 2);
        RatingBar bar = stars(review, 1);
        touchStars(bar, 3);
        // The negative button cancels the review box, so the stars fall back to their old value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertEquals(0, bar.getRating(), 0.01);
        ReviewActivity.refreshList();                                // a rebind shows the row's data
        AppRun.idle();
        assertEquals(0, stars(review, 1).getRating(), 0.01);
        // Waits long enough for any late request to have reached the backend before checking that
        // none did.
        AppRun.settle(300);
        assertFalse(backend.requestLog().contains("POST rating"));
    }

    @Test
    public void startingWithAnUnratedOrderAsksToRateIt() throws Exception {
        logIn("u1", "asha@example.com");
        AppRun.openMenu("Koramangala");
        String orderId = seededOrderId(0);
        // Saves the order id under key objectId in the orderObjectId preferences, which the gate
        // activity reads when showRatingScreen is set.
        RuntimeEnvironment.getApplication().getSharedPreferences("orderObjectId", 0).edit()
                .putString("objectId", orderId).commit();
        Activity gate = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), UserLocationActivity2.class)
                .putExtra("showRatingScreen", true));
        // peek leaves the intent in place so follow can still take it.
        assertTrue(AppRun.waitFor(() -> shadowOf(gate).peekNextStartedActivity() != null));
        MainActivity menu = AppRun.follow(gate);
        assertEquals(orderId, menu.getIntent().getStringExtra("previousUnratedOrderObjectId"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Rate Your Previous Order", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ReviewActivity review = AppRun.follow(menu);
        ListView list = review.findViewById(R.id.review_list);
        // getCount counts adapter items rather than laid-out rows.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getCount() == 2));
        assertTrue(backend.requestLog().contains("GET rating?orderId=" + orderId));
    }

    @Test
    public void aHighRatingBringsTheStorePromptOnTheNextMenuAndRateNowRecordsIt() throws Exception {
        logIn("u1", "asha@example.com");
        ReviewAdapter.showPlayStoreRateDialog = true;                // left by a rating of 4 or more
        MainActivity menu = AppRun.openMenu("Koramangala");
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate on PlayStore", shadowOf(prompt).getTitle().toString());
        // The flag is cleared once the prompt is shown, so the prompt appears only once.
        assertFalse(ReviewAdapter.showPlayStoreRateDialog);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the waitFor lambda keep the intent it found, since captured
        // locals must be effectively final.
        Intent[] store = {null};
        assertTrue(AppRun.waitFor(() -> (store[0] = shadowOf(menu).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        // The store link ends with the app's own package name.
        assertTrue(store[0].getData().toString().endsWith("details?id=" + menu.getPackageName()));
        // Rate Now also records on the backend that u1 has rated the app.
        assertTrue(new JSONObject(http("GET", "appRating?userId=u1", null)).getBoolean("rated"));
    }

    @Test
    public void noStorePromptWhenAlreadyRatedOrTheRatingWasLow() throws Exception {
        logIn("u2", "vikram@example.com");                          // rated the app already
        ReviewAdapter.showPlayStoreRateDialog = true;
        AppRun.openMenu("Koramangala");
        assertTrue(AppRun.waitFor(() -> backend.requestLog().contains("GET appRating?userId=u2")));
        AppRun.settle(300);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be null or some other dialog. It only must not be the store
        // prompt.
        assertTrue(last == null || !"Rate on PlayStore".equals(String.valueOf(shadowOf(last).getTitle())));
        assertTrue(ReviewAdapter.showPlayStoreRateDialog);          // kept for when it is not rated

        logIn("u1", "asha@example.com");
        ReviewAdapter.showPlayStoreRateDialog = false;
        ReviewActivity review = rate(myOrders(2), 1, 1);
        // A 3-star rating stays below the threshold, so the flag remains false.
        touchStars(stars(review, 0), 3);
        submitReview("");
        assertTrue(AppRun.waitFor(() -> toast("Rating submitted")));
        assertFalse(ReviewAdapter.showPlayStoreRateDialog);
    }
}
