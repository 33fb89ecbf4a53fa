/*
 * Robolectric tests that drive the app from the launcher through the menu, the delivery address,
 * checkout and payment to the order-success or order-failed screen, and on to the rating reminder.
 * Each test gets its own backend replacement and a local database seeded with user u1 and one
 * saved address. The private helpers chain: checkoutFromMenu fills the cart and opens the address
 * screen, openCheckout picks the saved address and builds a CheckoutActivity controller, and
 * placeOrder or the payment helpers lead to the next screen. For online payment the checkout
 * controller is paused and stopped before the transaction activity starts, then restarted before
 * the result is handed back, in the order Android would use.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.GatewayPaid;

/** Delivery address, cash checkout, online payment, order placed/failed, rating reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest {

    /**
     * The street line of u1's seeded address; the cash test checks that the checkout's address
     * text starts with it.
     */
    private static final String HOME = "12, 5th Cross, 6th Block";

    /**
     * Started fresh in setUp and stopped in tearDown, so each test sees its own server state
     * (orders, wallet, saved cards, request log).
     */
    private Backend backend;
    /**
     * Set only by checkoutFromMenu; the address test reuses it afterwards to open the navigation
     * drawer, so it is null until a test has gone through the menu.
     */
    private MainActivity menu;

    @Before
    public void setUp() {
        // Must run before any activity starts, because startBackend writes the server and gateway
        // URLs into the "settings" preferences the app reads.
        backend = AppRun.startBackend();
        // The cart singleton and the static fields below live outside any activity, so values left
        // by an earlier test in the same run could otherwise carry over; each is reset to a known
        // start.
        Cart.getInstance().clearCart();
        Cart.getInstance().setCreditDiscount(0);
        MainActivity.creditAmount = 0;
        MainActivity.creditApplyLimitType = null;
        MainActivity.addressRoute = "Menu";
        // Starts with the address screen outside checkout mode.
        AddressActivity.addressCheckout = false;
        // u1 as a login leaves it: the user row and the address the server has for it
        User user = new User();
        user.setObjectId("u1");
        user.setFirstName("Asha");
        user.setEmail("asha@example.com");
        user.setPhoneNumber("9876500001");
        // The user row and its address go straight into the local database, bypassing the login
        // screens; the database is closed again so the activities open their own helpers.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertUser(user);
        db.insertAddressForUser(user, new Address(HOME, "Near Forum Mall", "Koramangala", null));
        db.closeDB();
    }

    @After
    public void tearDown() {
        // Frees the backend's port and threads after every test, including failed ones.
        backend.stop();
    }

    /** From the menu: "+" on the first dish on show until the minimum order is met, then checkout. */
    private AddressActivity checkoutFromMenu() throws Exception {
        // The locality chosen here must match the seeded address's area, or that address would not
        // be deliverable.
        menu = AppRun.openMenu("Koramangala");
        // setUp nulled the limit type, so a non-null value shows the wallet answer has been
        // applied, which the credit line on the checkout depends on.
        AppRun.waitFor(() -> MainActivity.creditApplyLimitType != null);  // the wallet has answered
        // The first quantity button actually on screen; first skips hidden views so the click
        // lands on a visible dish.
        View plus = first(menu.getWindow().getDecorView(), R.id.quantity_increase);
        // Adds one unit per click until the subtotal reaches 100; with a dish at 45 that is three
        // clicks, giving 45, 90 and then 135.
        while (Cart.getInstance().getSubTotal() < 100) {
            plus.performClick();
        }
        // Checkout may first show an alert about delivery charges; only when it is showing is it
        // accepted, then the looper is idled so its action runs.
        menu.findViewById(R.id.checkout_button).performClick();
        AlertDialog charges = ShadowAlertDialog.getLatestAlertDialog();
        if (charges != null && charges.isShowing()) {  // below the free-delivery amount
            charges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
        }
        // The activity checkout started, which the callers treat as the AddressActivity.
        return AppRun.follow(menu);
    }

    /** ... then the saved address; the checkout's controller, to return to it as Android would. */
    private ActivityController<CheckoutActivity> openCheckout() throws Exception {
        // The address list's row 0 is the address seeded in setUp.
        AddressActivity address = checkoutFromMenu();
        ListView list = address.findViewById(R.id.address_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(address).getNextStartedActivity();
        // setup() moves the checkout to resumed; returning the controller lets tests pause, stop
        // and restart it around the payment activity.
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
    }

    /**
     * Depth-first search that returns the first shown view with the id, or null when none is
     * shown.
     */
    private static View first(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Throws a ClassCastException if the view with that id is not a TextView, and a
     * NullPointerException if none exists.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Object get(String path) throws Exception {
        // nextValue yields a JSONObject or a JSONArray depending on the body, so callers cast to
        // the shape each endpoint returns.
        return new JSONTokener(http("GET", backend.url() + path, null, null)[1]).nextValue();
    }

    /** [status, body]; redirects are not followed (the Location header is returned as body then). */
    private static String[] http(String method, String url, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The gateway answers with a 302; following it would lose the Location URL that
        // payAtGateway hands to the WebViewClient.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Only 302 is turned into its Location; other 3xx codes fall through and have their body
        // read.
        if (status == 302) {
            return new String[]{"302", c.getHeaderField("Location")};
        }
        // HttpURLConnection throws on getInputStream for error codes, so 400 and above read the
        // error stream instead.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /** Another customer (u2) buys the cart's dishes until the server refuses: they are sold out. */
    private void sellOutCart(CheckoutActivity checkout) throws Exception {
        // One order item per distinct cart dish, with the cart's quantity, so each accepted order
        // takes the same stock the user's order would.
        JSONArray items = new JSONArray();
        for (Map.Entry<Dish, Integer> e : Cart.getInstance().getDishes().entrySet()) {
            items.put(new JSONObject().put("dish", new JSONObject().put("id", e.getKey().getObjectId())).put("quantity", e.getValue()));
        }
        // Same hub, order date, period and first delivery slot as the user's order, so both
        // compete for the same stock; paying by COD keeps the gateway out of it.
        JSONObject order = new JSONObject().put("customer", new JSONObject().put("id", "u2")).put("hub", new JSONObject().put("id", "hub1"))
                .put("deliveryAddress", new JSONObject().put("fullAddress", "3 Lake Road").put("deliveryArea", new JSONObject().put("name", "Koramangala")))
                .put("deliveryTimeSlot", new JSONObject().put("id", firstSlotId(checkout)))
                .put("orderDate", MainActivity.orderDate).put("periodOfDay", Cart.getInstance().getMode())
                .put("paymentMethod", "COD").put("orderItems", items);
        // Repeats the order while the server answers 200; the first refusal ends the loop, and the
        // 60-order cap ends it even if the server never refuses.
        for (int i = 0; i < 60 && http("POST", backend.url() + "order", "application/json", order.toString())[0].equals("200"); i++) {
            // keep buying
        }
    }

    private static String firstSlotId(CheckoutActivity checkout) {
        DBHelper db = new DBHelper(checkout.getApplicationContext());
        // Reads the first locally stored slot for the cart's current period; get(0) throws if no
        // slot is stored for that period.
        String id = db.getDeliverySlotsForPeriod(Cart.getInstance().getMode()).get(0).getObjectId();
        db.closeDB();
        return id;
    }

    /**
     * The gateway step. Robolectric's WebView loads nothing, so the test does what the page load
     * would: it POSTs the activity's form to the activity's gateway URL (the replacement in
     * stubs/server), does not follow the redirect, and hands the Location to the activity's own
     * WebViewClient as the page would (shouldOverrideUrlLoading; ShadowWebView then reports the
     * page as started and finished, and the client reads the outcome from the URL).
     */
    private static void payAtGateway(TransactionActivity tx, String gatewayUrl) throws Exception {
        // The URL the transaction activity was given must lie under the gateway URL the splash
        // screen stored.
        assertTrue(gatewayUrl, gatewayUrl.startsWith(SplashActivity.gatewayUrl));
        String[] answer = http("POST", gatewayUrl, "application/x-www-form-urlencoded", tx.getIntent().getStringExtra("postData"));
        assertEquals("302", answer[0]);
        WebView web = tx.findViewById(R.id.webView_payu);
        // The client callbacks for a finished page run first, so the activity is in its loaded
        // state before the redirect URL arrives.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer[1]);
        AppRun.idle();
        // Reading the outcome makes the transaction activity finish with its result code, which
        // the callers then check.
        assertTrue(tx.isFinishing());
    }

    /** Places the order the checkout shows; the screen it opens (success or failure) once it does. */
    private static Intent placeOrder(CheckoutActivity checkout) throws Exception {
        checkout.findViewById(R.id.checkout_place_order).performClick();
        // Returns the started activity's intent; callers build success or failure activities from
        // it.
        return nextScreen(checkout);
    }

    private static Intent nextScreen(CheckoutActivity checkout) throws Exception {
        // peek leaves the intent in place so the following get can consume it; if nothing starts
        // within the wait, get returns null.
        AppRun.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        return shadowOf(checkout).getNextStartedActivity();
    }

    /** The transaction the checkout started, returning its result to the checkout. */
    private static void returnTransaction(ActivityController<CheckoutActivity> c, Intent txIntent, TransactionActivity tx) {
        // Delivers the transaction's result code and data to the checkout as onActivityResult,
        // with the intent that started the transaction as the request.
        shadowOf(c.get()).receiveResult(txIntent, shadowOf(tx).getResultCode(), shadowOf(tx).getResultIntent());
    }

    @Test
    public void cashOrderFromTheMenuIsPlacedAndUnwindsToTheMenu() throws Exception {
        AddressActivity address = checkoutFromMenu();
        assertEquals("Choose a delivery address", text(address.getWindow().getDecorView(), R.id.address_text));
        ListView list = address.findViewById(R.id.address_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent checkoutIntent = shadowOf(address).getNextStartedActivity();
        CheckoutActivity checkout = AppRun.start(checkoutIntent);
        View screen = checkout.getWindow().getDecorView();
        AppRun.screenshot(checkout, new File("target/checkout.png"));

        // u1's wallet has 120 and allows 50 an order; the subtotal is below 200, so delivery is charged
        double subTotal = Cart.getInstance().getSubTotal();
        // With a subtotal of 135 the screen shows Rs. 135.00, Rs. 30.00 delivery, minus Rs. 50.00
        // credit and a total of Rs. 115.00.
        assertEquals(String.format("Rs. %.2f", subTotal), text(screen, R.id.checkout_subtotal));
        assertEquals("Rs. 30.00", text(screen, R.id.checkout_delivery_charge));
        assertEquals("- Rs. 50.00", text(screen, R.id.checkout_credit_discount));
        assertEquals(String.format("Rs. %.2f", subTotal + 30 - 50), text(screen, R.id.checkout_total));
        assertTrue(text(screen, R.id.checkout_text).startsWith(HOME));

        Intent successIntent = placeOrder(checkout);
        ActivityController<OrderSuccessActivity> s = Robolectric.buildActivity(OrderSuccessActivity.class, successIntent).setup();
        OrderSuccessActivity success = s.get();
        AppRun.screenshot(success, new File("target/order-success.png"));
        // Index 0 is the order this test placed; its payment method, credits and amount must match
        // what the checkout showed.
        JSONObject placed = ((JSONArray) get("order?userId=u1")).getJSONObject(0);
        assertEquals("COD", placed.getString("paymentMethod"));
        assertEquals(50, placed.getDouble("numberOfCredits"), 0.001);
        assertEquals(subTotal + 30 - 50, placed.getDouble("totalAmount"), 0.001);
        // The server's totalCredits figure for u1 after the order must equal 50.
        assertEquals(50, ((JSONObject) get("wallet?userId=u1&totalCredits=yes")).getDouble("totalCredits"), 0.001);
        // The app records the placed order's server id in the "orderObjectId" preferences; the
        // rating-reminder test later reads the same key.
        assertEquals(placed.getString("id"), RuntimeEnvironment.getApplication()
                .getSharedPreferences("orderObjectId", Context.MODE_PRIVATE).getString("objectId", null));
        assertTrue(AppRun.texts(success.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                "#" + placed.getString("identifier"), "PENDING", "Cash on Delivery", "-Rs. 50.00",
                String.format("Rs. %.2f", subTotal + 30 - 50))));
        // The cart is emptied once the order is placed.
        assertTrue(Cart.getInstance().isEmpty());

        // turning the device keeps the summary with its dishes, and the order is tracked once
        List<String> shown = AppRun.texts(success.getWindow().getDecorView());
        // recreate stands in for a rotation; the screen must rebuild the same texts, in the same
        // order, from its saved state.
        success = s.recreate().get();
        assertEquals(shown, AppRun.texts(success.getWindow().getDecorView()));
        // The success event is logged once even though the activity was created twice, so the
        // recreation must not track it again.
        assertEquals(1, ShadowLog.getLogsForTag("MoEngage").stream().filter(l -> l.msg.startsWith("trackEvent ORDER_SUCCESSFUL")).count());

        // "Browse Dishes" returns 107, which unwinds checkout and address to the menu
        AppRun.tap(success.getWindow().getDecorView(), "Browse Dishes");
        // The tap only sets the result; each screen below must then finish with 107 when it
        // receives it, which the next steps check link by link.
        assertEquals(107, shadowOf(success).getResultCode());
        shadowOf(checkout).receiveResult(successIntent, 107, null);
        assertTrue(checkout.isFinishing());
        shadowOf(address).receiveResult(checkoutIntent, 107, null);
        assertTrue(address.isFinishing());
        assertEquals(107, shadowOf(address).getResultCode());
        // The unwinding also flags the menu to reload its list.
        assertTrue(MainActivity.shouldRefreshList);
    }

    @Test
    public void addressesAreAddedOnTheCheckoutPathAndDeletedFromTheProfile() throws Exception {
        AddressActivity address = checkoutFromMenu();
        View screen = address.getWindow().getDecorView();
        AppRun.tap(screen, "+ Add New Address");
        Spinner locality = address.findViewById(R.id.address_locality);
        assertEquals(1, locality.getCount());  // only the chosen locality can be delivered to
        ((EditText) address.findViewById(R.id.address_full)).setText("221, 27th Main, Sector 2");
        AppRun.idle();
        AppRun.screenshot(address, new File("target/address.png"));
        AppRun.tap(screen, "Save Address");
        ListView list = address.findViewById(R.id.address_list);
        // The seeded address plus the one just saved.
        assertEquals(2, list.getCount());
        // The save reaches the server asynchronously, so the test waits until the backend has
        // logged the user update before reading it back.
        AppRun.waitFor(() -> backend.requestLog().contains("POST user"));
        JSONArray onServer = ((JSONObject) get("checkUserDetails?email=asha@example.com"))
                .getJSONObject("user").getJSONArray("addresses");
        assertEquals(2, onServer.length());
        // The new address is appended at index 1 and carries the locality picked in the spinner.
        assertEquals("Koramangala", onServer.getJSONObject(1).getJSONObject("deliveryArea").getString("name"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // On the checkout path a tap picks the address and passes it on as the "userAddress"
        // extra.
        Address chosen = shadowOf(address).getNextStartedActivity().getParcelableExtra("userAddress");
        assertEquals("221, 27th Main, Sector 2", chosen.getFullAddress());
        assertEquals("Koramangala", chosen.getLocality());
        address.finish();

        // From the profile the screen only manages: a tap offers to delete
        ExpandableListView drawer = menu.findViewById(R.id.navigationDrawerList);
        // Drawer item 0 is expected to open the user profile.
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getItemIdAtPosition(0));
        UserProfileActivity profile = AppRun.follow(menu);
        profile.findViewById(R.id.manageAddressButton).performClick();
        AddressActivity manage = AppRun.follow(profile);
        ListView all = manage.findViewById(R.id.address_list);
        assertEquals(2, all.getCount());
        all.performItemClick(all.getChildAt(0), 0, 0);
        // In the profile's manage mode a row tap starts no activity; it only raises the delete
        // confirmation.
        assertNull(shadowOf(manage).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(1, all.getCount());
        // The deletion is a second user update to the server, so the wait is for two logged
        // requests.
        AppRun.waitFor(() -> backend.requestLog().stream().filter("POST user"::equals).count() == 2);
        onServer = ((JSONObject) get("checkUserDetails?email=asha@example.com")).getJSONObject("user").getJSONArray("addresses");
        assertEquals(1, onServer.length());
        // Row 0, the seeded address, was deleted, leaving only the one added above.
        assertEquals("221, 27th Main, Sector 2", onServer.getJSONObject(0).getString("fullAddress"));
    }

    @Test
    public void walletCancelStaysOnCheckoutAndAnUnpaidCardEndsInOrderFailed() throws Exception {
        ActivityController<CheckoutActivity> c = openCheckout();
        CheckoutActivity checkout = c.get();
        View screen = checkout.getWindow().getDecorView();

        // Choosing the wallet and placing the order starts the transaction activity rather than an
        // order request.
        checkout.findViewById(R.id.checkout_pay_mobikwik).performClick();
        checkout.findViewById(R.id.checkout_place_order).performClick();
        Intent txIntent = shadowOf(checkout).getNextStartedActivity();
        assertEquals("mobikwik", txIntent.getStringExtra("walletType"));
        // The payment post data carries the checkout's static transaction id as the order id.
        assertTrue(txIntent.getStringExtra("postData").contains("orderid=" + CheckoutActivity.payu_txn_id));
        // The checkout is paused and stopped before the transaction starts, as it would be when
        // covered by another activity.
        c.pause().stop();
        TransactionActivity tx = AppRun.start(txIntent);
        tx.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Backing out and confirming finishes the transaction with 104.
        assertEquals(104, shadowOf(tx).getResultCode());
        c.restart();
        returnTransaction(c, txIntent, tx);
        // The checkout is restarted, receives the cancel result, then resumes; it stays put with a
        // toast and starts nothing.
        c.resume();
        assertEquals("Payment cancelled. You can try again or choose another way to pay.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(checkout).getNextStartedActivity());

        checkout.findViewById(R.id.checkout_pay_card).performClick();
        checkout.findViewById(R.id.checkout_place_order).performClick();
        txIntent = shadowOf(checkout).getNextStartedActivity();
        String postData = txIntent.getStringExtra("postData");
        // The card post data has the same transaction id and the cart's final amount.
        assertTrue(postData.contains("txnid=" + CheckoutActivity.payu_txn_id + "&amount=" + Cart.getInstance().getFinalAmount()));
        assertEquals(1, CheckoutActivity.detect_payment_type);
        c.pause().stop();
        tx = AppRun.start(txIntent);
        // GatewayPaid is not switched on here, so the gateway reports the payment as not made and
        // the transaction finishes with 102.
        payAtGateway(tx, tx.payu_url);
        assertEquals(102, shadowOf(tx).getResultCode());
        c.restart();
        returnTransaction(c, txIntent, tx);
        OrderFailureActivity failure = AppRun.start(nextScreen(checkout));
        AppRun.screenshot(failure, new File("target/order-failed.png"));
        assertTrue(AppRun.texts(failure.getWindow().getDecorView()).contains(
                "Your payment was not completed, so the order was not placed. Nothing has been charged."));
        assertFalse(refundShown());
        // The checkout does not send an order request after an unpaid result.
        assertFalse(backend.requestLog().contains("POST order"));
        // The server's order list for u1 must hold 2 entries after the failed payment.
        assertEquals(2, ((JSONArray) get("order?userId=u1")).length());
    }

    @Test
    public void savedCardPaidOnlinePlacesTheOrderWithItsTransaction() throws Exception {
        // A saved card for u1's email makes the checkout list a saved-card option with token tok1.
        backend.addSavedCard("asha@example.com", "tok1", "512345XXXXXX2346", "MASTERCARD", "CC");
        ActivityController<CheckoutActivity> c = openCheckout();
        CheckoutActivity checkout = c.get();
        // The saved cards arrive asynchronously, so the test waits for the saved-card radio to
        // exist.
        AppRun.waitFor(() -> checkout.findViewById(R.id.s_radio_card) != null);
        checkout.findViewById(R.id.s_radio_card).performClick();
        // Picking a saved card asks for the CVV in a dialog; confirming it starts the transaction
        // at once.
        AlertDialog cvv = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) cvv.findViewById(R.id.alert_card_cvv)).setText("123");
        cvv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent txIntent = shadowOf(checkout).getNextStartedActivity();
        assertNotNull(txIntent);
        // The post data sends the card's token and the CVV entered instead of a full card number.
        assertTrue(txIntent.getStringExtra("postData").contains("&store_card_token=tok1&ccvv=123"));

        // With GatewayPaid on, the same gateway step ends in 101 where the previous test got 102.
        GatewayPaid.on(backend);
        c.pause().stop();
        TransactionActivity tx = AppRun.start(txIntent);
        payAtGateway(tx, tx.payu_url);
        assertEquals(101, shadowOf(tx).getResultCode());
        c.restart();
        returnTransaction(c, txIntent, tx);
        OrderSuccessActivity success = AppRun.start(nextScreen(checkout));
        assertTrue(AppRun.texts(success.getWindow().getDecorView()).contains("Paid Online (PayU)"));
        JSONObject placed = ((JSONArray) get("order?userId=u1")).getJSONObject(0);
        // The placed order records the transaction id sent to the gateway.
        assertEquals(CheckoutActivity.payu_txn_id, placed.getString("txnId"));
    }

    @Test
    public void soldOutOrderFailsAndAPaidOneIsRefundedToTheWallet() throws Exception {
        ActivityController<CheckoutActivity> c = openCheckout();
        // Another customer buys the stock before this user's order is placed.
        sellOutCart(c.get());
        OrderFailureActivity failure = AppRun.start(placeOrder(c.get()));
        String reason = text(failure.getWindow().getDecorView(), R.id.apology_text_reason);
        // The failure reason may be either wording, depending on whether any stock is left.
        assertTrue(reason, reason.contains("sold out") || reason.startsWith("Only "));
        assertFalse(refundShown());  // cash: nothing to refund

        // A second checkout from the menu refills the cart above 100 and opens a new checkout.
        c = openCheckout();
        CheckoutActivity checkout = c.get();
        sellOutCart(checkout);
        // This time the gateway reports payment, so the sold-out failure comes after money was
        // taken.
        GatewayPaid.on(backend);
        checkout.findViewById(R.id.checkout_pay_card).performClick();
        checkout.findViewById(R.id.checkout_place_order).performClick();
        Intent txIntent = shadowOf(checkout).getNextStartedActivity();
        TransactionActivity tx = AppRun.start(txIntent);
        payAtGateway(tx, tx.payu_url);
        // Here the checkout is not paused or stopped around the transaction; the result is
        // delivered directly.
        returnTransaction(c, txIntent, tx);
        failure = AppRun.start(nextScreen(checkout));
        // A paid order that fails shows the refund dialog.
        assertTrue(refundShown());
    }

    /** The order-failed screen's refund dialog is up (a menu dialog answered late may be the latest). */
    private static boolean refundShown() {
        // Checks every shown dialog, not just the latest, and matches by its title.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && "Amount Refunded".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
    }

    @Test
    @Config(instrumentedPackages = "in.melvarel.TimeAlarm", shadows = CheckoutTest.NoonClock.class)
    public void deliveredOrderBringsTheRatingReminderToTheRatePrompt() throws Exception {
        ActivityController<CheckoutActivity> c = openCheckout();
        // A cash order placed from the checkout; the success screen schedules the rating reminder
        // alarm.
        OrderSuccessActivity success = AppRun.start(placeOrder(c.get()));
        // The order id the app stored when the order was placed, later matched against the server
        // and the reminder.
        String orderId = RuntimeEnvironment.getApplication().getSharedPreferences("orderObjectId", Context.MODE_PRIVATE).getString("objectId", null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) success.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) success.getSystemService(Context.NOTIFICATION_SERVICE);

        // Still pending: the reminder looks again in an hour
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Firing the alarm while the order is still pending makes the reminder schedule another
        // check.
        alarm.operation.send();
        AppRun.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // 3500 s is just under an hour, a margin below the full 3600 s for the time spent in the
        // run.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > ShadowSystem.currentTimeMillis() + 3500 * 1000);
        // No reminder notification with id 12345 is posted while the order is not delivered.
        assertNull(shadowOf(notifications).getNotification(12345));

        // Marks the order as delivered on the server, so the next check posts the notification.
        backend.markOrder(orderId, "DELIVERED");
        alarms.getNextScheduledAlarm().operation.send();
        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getNotification(12345) != null));
        Notification reminder = shadowOf(notifications).getNotification(12345);
        assertEquals("How was your order?", shadowOf(reminder).getContentText().toString());
        // The notification's channel must exist, or it would not show on newer Android versions.
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
        reminder.contentIntent.send();
        AppRun.idle();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the reminder starts an activity flagged to show the rating screen.
        assertTrue(tapped.getBooleanExtra("showRatingScreen", false));
        UserLocationActivity2 gate = AppRun.start(tapped);
        AppRun.waitFor(() -> shadowOf(gate).peekNextStartedActivity() != null);
        Intent toMenu = shadowOf(gate).peekNextStartedActivity();
        // The location gate passes the unrated order's id on to the menu.
        assertEquals(orderId, toMenu.getStringExtra("previousUnratedOrderObjectId"));
        AppRun.follow(gate);
        // The menu then raises the rate dialog for that order.
        assertEquals("Rate Your Previous Order", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * TimeAlarm's minute of the day at noon IST, inside its 07:00-22:00 window at any hour of the run
     * (instrumented, TimeAlarm reads Robolectric's clock: ShadowSystem).
     */
    @Implements(TimeAlarm.class)
    public static class NoonClock extends ShadowBroadcastReceiver {
        @Implementation
        public static int getCurrentMinuteOfDay() {
            // 12 * 60 = 720 minutes, which lies between 420 (07:00) and 1320 (22:00), so the
            // reminder window is always open.
            return 12 * 60;
        }
    }
}
