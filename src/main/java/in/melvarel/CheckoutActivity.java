/*
 * Builds the order from the Cart singleton and the address passed in the intent, and places it in
 * one of two ways. Cash on delivery posts the order at once; a card or MobiKwik first goes through
 * TransactionActivity, and only a result of 101 posts the order with the returned transaction id.
 * The order reply opens OrderSuccessActivity, and every failure sets errorMessage and
 * refundedStatus before opening OrderFailureActivity. The shared statics are reset in onCreate,
 * and a 107 from the order screens is passed up so the caller unwinds too.
 */
package in.melvarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.linearlistview.LinearListView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Checkout: the cart's items and totals (delivery charge, credits the wallet allows), the delivery
 * slot of the cart's period, and the payment: cash on delivery, a card or a saved card (PayU) or
 * MobiKwik, the online ones through TransactionActivity. Placing the order POSTs "order"; the
 * answer opens OrderSuccessActivity (a refusal OrderFailureActivity), whose 107 unwinds.
 */
public class CheckoutActivity extends AppCompatActivity {

    // Read by TransactionActivity, SavedCardAdapter and OrderFailureActivity.
    // TransactionActivity sets it when a payment starts; a payment that comes back cancelled
    // leaves it set and this screen then says so.
    public static boolean showPaymentFailedToast = false;
    /**
     * Used as txnid for PayU and as orderid for MobiKwik; it gets a fresh value from
     * newTransactionId in onCreate, on each online attempt and after each cancelled payment.
     */
    public static String payu_txn_id = "";
    // 0 = cash on delivery, 1 = card through PayU (cancel returns 103), 2 = MobiKwik (cancel returns 104)
    public static int detect_payment_type = 0;
    // Never null when OrderFailureActivity opens.
    public static String errorMessage = "";
    /**
     * Set together with errorMessage each time a failure screen is about to open.
     */
    public static boolean refundedStatus = false;

    /**
     * Request codes for the payment screen and for both order result screens; onActivityResult
     * handles payment results only under TRANSACTION_REQUEST.
     */
    static final int TRANSACTION_REQUEST = 2;
    static final int ORDER_RESULT_REQUEST = 3;

    private String key = "YOUR_PAYU_MERCHANT_KEY";
    private String salt = "YOUR_PAYU_SALT";
    private String mobikwikMerchantId = "YOUR_MOBIKWIK_MERCHANT_ID";
    private String orderApiUrl = SplashActivity.serverApiUrl + "order";
    /**
     * PayU's saved-card service, called from getSavedCards.
     */
    private String savedCardUrl = SplashActivity.gatewayUrl + "merchant/postservice.php?form=2";

    private User currentUser;
    private Address userAddress;
    private String periodOfDay;
    /**
     * Worked out once the wallet is known; updateTotals applies it only while the checkbox is
     * ticked.
     */
    private double creditsAllowed;
    /**
     * Set by the checked slot button's listener; placeOrder refuses to go on while it is null.
     */
    private DeliverySlot selectedSlot;

    private TextView subtotalText, deliveryChargeText, creditDiscountText, totalText;
    private CheckBox useCredits;
    private RadioGroup slotGroup, paymentGroup;
    private LinearListView savedCardList;
    private ProgressDialog orderProgressDialog;
    /**
     * Refilled on each saved-card reply and handed to SavedCardAdapter.
     */
    private ArrayList<StoreCard> storeCardArrayList = new ArrayList<StoreCard>();
    private Toolbar mToolbar;
    TextView activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Checkout");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DBHelper db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        // The address chosen in AddressActivity, passed as the extra "userAddress".
        userAddress = getIntent().getParcelableExtra("userAddress");
        // The cart's mode is the period of day whose slots are offered and which the order
        // carries.
        periodOfDay = Cart.getInstance().getMode();

        // The shared statics are reset so a message, refund flag or payment type from an earlier
        // checkout cannot carry into this one.
        showPaymentFailedToast = false;
        detect_payment_type = 0;
        refundedStatus = false;
        errorMessage = "";
        payu_txn_id = newTransactionId();

        ((TextView) findViewById(R.id.checkout_text)).setText(getAddressText());

        subtotalText = (TextView) findViewById(R.id.checkout_subtotal);
        deliveryChargeText = (TextView) findViewById(R.id.checkout_delivery_charge);
        creditDiscountText = (TextView) findViewById(R.id.checkout_credit_discount);
        totalText = (TextView) findViewById(R.id.checkout_total);
        useCredits = (CheckBox) findViewById(R.id.checkout_use_credits);
        slotGroup = (RadioGroup) findViewById(R.id.checkout_slots);
        paymentGroup = (RadioGroup) findViewById(R.id.checkout_payment);
        savedCardList = (LinearListView) findViewById(R.id.checkout_saved_cards);

        // Item rows, slots and saved cards are built before the totals, which need the wallet and
        // may be drawn later.
        showCartItems();

        showDeliverySlots();

        findViewById(R.id.checkout_place_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });

        orderProgressDialog = new ProgressDialog(this);
        getSavedCards();

        // Either way the totals are first drawn by showCredits, called either directly or from the
        // Runnable passed to the wallet request.
        if (MainActivity.creditApplyLimitType == null) {
            // a login on the checkout path leaves the wallet unread: the totals wait for the menu's wallet request
            VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(MainActivity.getReferralJsonObjectRequest(SplashActivity.serverApiUrl
                    + "wallet?userId=" + currentUser.getObjectId() + "&totalCredits=yes", "referral", new Runnable() {
                @Override
                public void run() {
                    showCredits();
                }
            }));
        } else {
            showCredits();
        }
    }

    /** The credits the wallet allows, then the totals. */
    private void showCredits() {
        creditsAllowed = getCreditsAllowed();
        // When credits are allowed the checkbox starts ticked; otherwise its whole row is hidden,
        // the box stays unchecked, and updateTotals applies no credits.
        if (creditsAllowed > 0) {
            useCredits.setText("Use Bite Bucks (balance " + getResources().getString(R.string.Rs) + " " + MainActivity.creditAmount + ")");
            useCredits.setChecked(true);
        } else {
            ((View) useCredits.getParent()).setVisibility(View.GONE);
        }
        // The listener is added after setChecked, so the preset tick triggers no extra
        // recalculation; the call below draws the totals once.
        useCredits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotals();
            }
        });
        updateTotals();
    }

    private String newTransactionId() {
        // The user's object id followed by the current time in milliseconds, with "guest" in place
        // of the id when no user is logged in.
        return (currentUser != null ? currentUser.getObjectId() : "guest") + System.currentTimeMillis();
    }

    private String getAddressText() {
        // Returns empty text when no address came with the intent.
        if (userAddress == null) {
            return "";
        }
        String text = userAddress.getFullAddress();
        if (userAddress.getLandmark() != null && userAddress.getLandmark().length() > 0) {
            text += ", " + userAddress.getLandmark();
        }
        // Joined as full address, landmark if non-empty, then locality, for example "12 Main Road,
        // Near the park, Central".
        return text + ", " + userAddress.getLocality();
    }

    /**
     * The wallet's balance, up to the limit (an amount, or a percentage of the subtotal) and the
     * subtotal.
     */
    private double getCreditsAllowed() {
        // No credits when the wallet has not been read or its balance is not positive.
        if (MainActivity.creditApplyLimitType == null || MainActivity.creditAmount <= 0) {
            return 0;
        }
        double subTotal = Cart.getInstance().getSubTotal();
        double limit = MainActivity.creditApplyLimit;
        // A PERCENTAGE limit is a share of the subtotal, so limit 20 on a subtotal of 400 becomes
        // 80; any other type takes the limit as an amount.
        if (MainActivity.creditApplyLimitType.equalsIgnoreCase("PERCENTAGE")) {
            limit = Cart.round(subTotal * MainActivity.creditApplyLimit / 100, 2);
        }
        // Takes the smallest of balance, limit and subtotal, never below 0: balance 150, limit 80
        // and subtotal 400 give 80; balance 150, an amount limit of 100 and subtotal 60 give 60.
        return Math.max(0, Math.min(Math.min(MainActivity.creditAmount, limit), subTotal));
    }

    private void showCartItems() {
        LinearLayout items = (LinearLayout) findViewById(R.id.checkout_items);
        DecimalFormat df = new DecimalFormat("#0.00");
        // One row per dish in the cart's map, in the map's own iteration order.
        for (Map.Entry<Dish, Integer> entry : Cart.getInstance().getDishes().entrySet()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView name = new TextView(this);
            // Zero width with weight 1 lets the name take whatever space the price leaves.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            name.setText(entry.getValue() + "  x  " + entry.getKey().getName());
            name.setTextColor(Color.BLACK);
            row.addView(name);

            TextView price = new TextView(this);
            price.setGravity(Gravity.RIGHT);
            // The line price is the dish's override price times the quantity, so 2 of a 45.5 dish
            // shows 91.00.
            price.setText(getResources().getString(R.string.Rs) + " " + df.format(entry.getKey().getOverridePrice() * entry.getValue()));
            price.setTextColor(Color.BLACK);
            row.addView(price);

            items.addView(row);
        }
    }

    /**
     * The delivery charge is worked out first, then the credits are set, which recalculates the
     * final amount.
     */
    private void updateTotals() {
        Cart cart = Cart.getInstance();
        double deliveryCharge = cart.getDeliveryCharge();
        // The discount is set on the cart itself, so the cart's final amount, and the payment
        // amounts built from it later, follow the checkbox.
        cart.setCreditDiscount(useCredits.isChecked() ? creditsAllowed : 0);

        DecimalFormat df = new DecimalFormat("#0.00");
        String rs = getResources().getString(R.string.Rs) + " ";
        subtotalText.setText(rs + df.format(cart.getSubTotal()));
        // A zero charge shows as "Free".
        deliveryChargeText.setText(deliveryCharge > 0 ? rs + df.format(deliveryCharge) : "Free");
        creditDiscountText.setText("- " + rs + df.format(cart.getCreditDiscount()));
        totalText.setText(rs + df.format(cart.getFinalAmount()));
    }

    /**
     * The slots of the cart's period; the first one still to come today (or the first of another
     * day) is chosen, the last one when all of today's have begun.
     */
    private void showDeliverySlots() {
        DBHelper db = new DBHelper(getApplicationContext());
        List<DeliverySlot> slots = db.getDeliverySlotsForPeriod(periodOfDay);
        db.closeDB();
        // With no slots from the database no button is added, so selectedSlot stays null and
        // placeOrder stops at its slot check.
        if (slots == null) {
            return;
        }
        // Times are compared only when the order is for today; for any other date the first slot
        // is taken.
        boolean today = MainActivity.todaysDate != null && MainActivity.todaysDate.equalsIgnoreCase(MainActivity.orderDate);
        int now = OrderSuccessActivity.getCurrentMinuteOfDay();
        RadioButton toCheck = null;
        for (final DeliverySlot slot : slots) {
            RadioButton slotButton = new RadioButton(this);
            // Buttons get ids 1, 2, 3 and so on in order, so RadioGroup.check can select them by
            // id.
            slotButton.setId(slotGroup.getChildCount() + 1);
            slotButton.setText(slot.getFormattedTimeSlotText());
            slotButton.setTextColor(Color.BLACK);
            slotButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedSlot = slot;
                    }
                }
            });
            slotGroup.addView(slotButton);
            // At minute 810 (13:30), with slots starting at 720, 780 and 840, the slot at 840 is
            // the first still to come.
            if (toCheck == null && (!today || slot.getStartMinuteOfDay() > now)) {
                toCheck = slotButton;
            }
        }
        // When every slot of today has already begun, the last one is chosen.
        if (toCheck == null && slotGroup.getChildCount() > 0) {
            toCheck = (RadioButton) slotGroup.getChildAt(slotGroup.getChildCount() - 1);
        }
        if (toCheck != null) {
            // Checking the button fires its listener, which sets selectedSlot.
            slotGroup.check(toCheck.getId());
        }
    }

    private void placeOrder() {
        if (selectedSlot == null) {
            Toast.makeText(this, "Please choose a delivery slot", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any checked id other than the card or MobiKwik buttons, or none at all (-1), counts as
        // cash on delivery.
        int payment = paymentGroup.getCheckedRadioButtonId();
        if (payment == R.id.checkout_pay_card) {
            detect_payment_type = 1;
            // Each online attempt gets a fresh transaction id, set before the post data that
            // carries it is built.
            payu_txn_id = newTransactionId();
            startTransaction(getPayUPostData(), "payu");
        } else if (payment == R.id.checkout_pay_mobikwik) {
            detect_payment_type = 2;
            payu_txn_id = newTransactionId();
            startTransaction(getMobikwikPostData(), "mobikwik");
        } else {
            detect_payment_type = 0;
            // Cash on delivery has no payment step and no transaction id.
            postOrder("COD", null);
        }
    }

    private void startTransaction(String postData, String walletType) {
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("postData", postData);
        intent.putExtra("walletType", walletType);
        // The payment result comes back to onActivityResult under TRANSACTION_REQUEST.
        startActivityForResult(intent, TRANSACTION_REQUEST);
    }

    /**
     * PayU's payment form for a new card, hashed as SavedCardAdapter hashes a saved card's.
     */
    private String getPayUPostData() {
        Cart cart = Cart.getInstance();
        // String.valueOf of the final amount (for example "250.0") goes into both the hash and the
        // form, so the two match.
        String amount = String.valueOf(cart.getFinalAmount());
        // Records whether credits were used and how many, for example "true_80.0" or "false_0.0".
        String productInfo = String.valueOf(cart.getCreditDiscount() > 0) + "_" + String.valueOf(cart.getCreditDiscount());
        // The hashed fields are key, txnid, amount, productinfo, firstname and email, then ten
        // empty fields, then the salt, all joined with "|".
        String hash = SavedCardAdapter.getHash(key + "|" + payu_txn_id + "|" + amount + "|" + productInfo + "|" + currentUser.getFirstName()
                + "|" + currentUser.getEmail() + "|||||||||||" + salt);

        StringBuffer buffer = new StringBuffer();
        buffer.append("key=" + key);
        buffer.append("&txnid=" + payu_txn_id);
        buffer.append("&amount=" + amount);
        buffer.append("&productinfo=" + productInfo);
        // Name and email are URL-encoded for the form body, while the hash uses them unencoded.
        buffer.append("&firstname=" + Uri.encode(currentUser.getFirstName()));
        buffer.append("&email=" + Uri.encode(currentUser.getEmail()));
        buffer.append("&phone=" + currentUser.getPhoneNumber());
        buffer.append("&hash=" + hash);
        buffer.append("&surl=" + Uri.encode(SplashActivity.serverApiUrl + "paymentSuccess"));
        buffer.append("&furl=" + Uri.encode(SplashActivity.serverApiUrl + "paymentFailure"));
        // user_credentials is key:email, the same pairing getSavedCards uses to find this user's
        // stored cards.
        buffer.append("&user_credentials=" + key + ":" + Uri.encode(currentUser.getEmail()));
        return buffer.toString();
    }

    private String getMobikwikPostData() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("cell=" + currentUser.getPhoneNumber());
        buffer.append("&email=" + Uri.encode(currentUser.getEmail()));
        // The cart's final amount, so the MobiKwik charge reflects the credit discount chosen.
        buffer.append("&amount=" + String.valueOf(Cart.getInstance().getFinalAmount()));
        // orderid reuses payu_txn_id, which placeOrder sets just before building this data.
        buffer.append("&orderid=" + payu_txn_id);
        buffer.append("&redirecturl=" + Uri.encode(SplashActivity.serverApiUrl + "paymentResponse"));
        buffer.append("&mid=" + mobikwikMerchantId);
        return buffer.toString();
    }

    /**
     * The user's cards saved with PayU, listed through SavedCardAdapter; choosing one asks for its
     * CVV and pays through TransactionActivity.
     */
    private void getSavedCards() {
        if (currentUser == null) {
            return;
        }
        // The same key:email string is hashed and sent as var1.
        final String userCredentials = key + ":" + currentUser.getEmail();
        StringRequest request = new StringRequest(Request.Method.POST, savedCardUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject storedCards = new JSONObject(response);
                            JSONObject userCards = storedCards.optJSONObject("user_cards");
                            // Stops silently unless the status text contains "1" and user_cards is
                            // present.
                            if (!storedCards.get("status").toString().contains("1") || userCards == null) {
                                return;
                            }
                            // Cleared before refilling, so a repeated reply does not list cards
                            // twice.
                            storeCardArrayList.clear();
                            Iterator<String> iter = userCards.keys();
                            while (iter.hasNext()) {
                                // Each key of user_cards is a card token, and its object holds
                                // card_no, card_brand and card_mode.
                                String token = iter.next();
                                StoreCard sc = new StoreCard();
                                sc.setCardNum(userCards.getJSONObject(token).getString("card_no"));
                                sc.setCardToken(token);
                                sc.setCardBrand(userCards.getJSONObject(token).getString("card_brand"));
                                sc.setCardType(userCards.getJSONObject(token).getString("card_mode"));
                                storeCardArrayList.add(sc);
                            }
                            savedCardList.setAdapter(new SavedCardAdapter(CheckoutActivity.this, storeCardArrayList, getResources()));
                            // The saved-card heading becomes visible only after a reply has been
                            // parsed.
                            findViewById(R.id.checkout_saved_cards_title).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged, and checkout still works with a new card or another
                // payment method.
                Log.d("savedCards", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", key);
                params.put("command", "get_user_cards");
                // The request hash covers key, command, var1 and salt, joined with "|".
                params.put("hash", SavedCardAdapter.getHash(key + "|get_user_cards|" + userCredentials + "|" + salt));
                params.put("var1", userCredentials);
                return params;
            }
        };
        // Not cached, so each visit fetches the current saved cards.
        request.setShouldCache(false);
        VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
    }

    /**
     * POST order: prices and totals are the server's; txnId only for an online payment.
     */
    private void postOrder(String paymentMethod, String txnId) {
        Cart cart = Cart.getInstance();
        try {
            JSONObject order = new JSONObject();
            // Customer and hub are sent as references by id and class name.
            order.put("customer", new JSONObject().put("id", currentUser.getObjectId()).put("class", "in.melvarel.User"));
            order.put("hub", new JSONObject().put("id", SplashActivity.hubId).put("class", "in.melvarel.Hub"));
            JSONObject address = new JSONObject();
            address.put("fullAddress", userAddress.getFullAddress());
            address.put("landmark", userAddress.getLandmark() == null ? JSONObject.NULL : userAddress.getLandmark());
            address.put("deliveryArea", new JSONObject().put("name", userAddress.getLocality()));
            order.put("deliveryAddress", address);
            // The slot is sent by its object id, and the date comes from MainActivity.orderDate.
            order.put("deliveryTimeSlot", new JSONObject().put("id", selectedSlot.getObjectId()));
            order.put("orderDate", MainActivity.orderDate);
            order.put("periodOfDay", periodOfDay);
            order.put("paymentMethod", paymentMethod);
            // The credit discount the cart holds at this moment, which is 0 when the box is
            // unticked.
            order.put("numberOfCredits", cart.getCreditDiscount());
            JSONArray orderItems = new JSONArray();
            for (Map.Entry<Dish, Integer> entry : cart.getDishes().entrySet()) {
                orderItems.put(new JSONObject()
                        .put("dish", new JSONObject().put("id", entry.getKey().getObjectId()))
                        .put("quantity", entry.getValue()));
            }
            order.put("orderItems", orderItems);
            // Only online payments carry txnId; cash on delivery passes null.
            if (txnId != null) {
                order.put("txnId", txnId);
            }

            // The dialog cannot be cancelled, so the user cannot leave it while the request is
            // pending.
            orderProgressDialog.setCancelable(false);
            orderProgressDialog.setMessage("Placing your order...");
            orderProgressDialog.show();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, orderApiUrl, order,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            orderProgressDialog.dismiss();
                            showOrderSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    orderProgressDialog.dismiss();
                    errorMessage = "We could not place your order. Please try again.";
                    refundedStatus = false;
                    try {
                        // networkResponse is null when no response arrived. The resulting
                        // exception, like a body that is not JSON or has no message, leaves the
                        // generic message and a false refund flag.
                        JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF8"));
                        errorMessage = body.getString("message");
                        refundedStatus = body.optBoolean("refunded", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showOrderFailure();
                }
            });
            // No retries, so the order is never sent twice
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers the order for TimeAlarm's rating reminder and opens the confirmation, which lists
     * the cart and then clears it.
     */
    private void showOrderSuccess(JSONObject response) {
        try {
            // The order id and placing time are saved in the preferences "orderObjectId"; commit
            // writes them before the confirmation opens.
            SharedPreferences.Editor editor = getApplicationContext()
                    .getSharedPreferences("orderObjectId", Context.MODE_PRIVATE).edit();
            editor.putString("objectId", response.getString("id"));
            editor.putString("lastOrderDate", new DateTime().toString());
            editor.commit();

            double credits = response.optDouble("numberOfCredits", 0);
            // The local balance drops by the credits used, rounded up and never below 0, so using
            // 12.5 takes 13 off.
            MainActivity.creditAmount = Math.max(0, MainActivity.creditAmount - (int) Math.ceil(credits));

            DecimalFormat df = new DecimalFormat("#0.00");
            Intent intent = new Intent(this, OrderSuccessActivity.class);
            intent.putExtra("orderNumber", response.getString("identifier"));
            intent.putExtra("orderStatus", response.getString("status"));
            intent.putExtra("orderPlacingTime", response.getString("placedAt"));
            intent.putExtra("orderDeliveryTime", response.getString("orderDate") + ", " + response.getString("deliveryTimeSlotFormatted"));
            intent.putExtra("orderAddress", getAddressText());
            // Shows the cash label when detect_payment_type is 0, otherwise the server's payment
            // method name.
            intent.putExtra("orderPaymentType", detect_payment_type == 0 ? "Cash on Delivery" : "Paid Online (" + response.getString("paymentMethod") + ")");
            intent.putExtra("orderSubtotal", df.format(response.getDouble("subTotal")));
            // The discount shown is the credits plus any promo discount the server returns.
            intent.putExtra("orderDiscount", df.format(credits + response.optDouble("promoDiscount", 0)));
            intent.putExtra("orderAmount", df.format(response.getDouble("totalAmount")));
            intent.putExtra("orderDeliveryCharge", df.format(response.getDouble("deliveryCharge")));
            intent.putExtra("deliverySlotBeginMinute", selectedSlot.getStartMinuteOfDay());
            startActivityForResult(intent, ORDER_RESULT_REQUEST);
        } catch (JSONException e) {
            // If the reply lacks a required field, a failure is shown that points to My Orders,
            // because the server did answer but its reply could not be read.
            e.printStackTrace();
            errorMessage = "We could not read the order confirmation. Please check My Orders.";
            refundedStatus = false;
            showOrderFailure();
        }
    }

    private void showOrderFailure() {
        Intent intent = new Intent(this, OrderFailureActivity.class);
        startActivityForResult(intent, ORDER_RESULT_REQUEST);
    }

    /**
     * 101 paid: the order is placed with the transaction id. 102, 105, 106: the payment failed.
     * 103, 104 (or back): cancelled, the user stays here. 107 from the order screens: unwind.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 107 from either order screen finishes this screen with 107 as well, passing it up to
        // the caller.
        if (resultCode == 107) {
            setResult(107);
            finish();
            return;
        }
        // Other results from the order screens are ignored.
        if (requestCode != TRANSACTION_REQUEST) {
            return;
        }
        if (resultCode == 101) {
            showPaymentFailedToast = false;
            // A successful payment's MESSAGE extra is sent as the order's txnId, and the method
            // name follows detect_payment_type.
            postOrder(detect_payment_type == 2 ? "MobiKwik" : "PayU", data.getStringExtra("MESSAGE"));
        } else if (resultCode == 102 || resultCode == 105 || resultCode == 106) {
            showPaymentFailedToast = false;
            errorMessage = "Your payment was not completed, so the order was not placed. Nothing has been charged.";
            refundedStatus = false;
            showOrderFailure();
        } else {
            // On a cancelled or unknown result a fresh transaction id is made, and onResume shows
            // the cancel toast if the flag is still set.
            payu_txn_id = newTransactionId();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Checkout");
        // The flag is cleared before the toast, so the toast shows once.
        if (showPaymentFailedToast) {
            showPaymentFailedToast = false;
            Toast.makeText(this, "Payment cancelled. You can try again or choose another way to pay.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        // A connection alert that ConnectionDetector left showing is dismissed before the screen
        // stops.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }
}
