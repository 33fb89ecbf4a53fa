/*
 * Shows the confirmation screen for an order that has just been placed, built from intent extras
 * that carry the order's number, status, times, address, payment type and amounts. onCreate reads
 * those extras and, on a fresh start, copies the cart's dishes into the static orderedDishes map.
 * It then draws the summary rows and sends an ORDER_SUCCESSFUL event through MoEHelper with the
 * amounts and an on-demand flag, and only after that clears the cart. It also sets static flags on
 * AddressActivity and MainActivity and schedules a one-shot TimeAlarm broadcast. Each back route
 * ends in onBackPressed, and the lifecycle overrides pass each callback on to the MoEHelper
 * instance.
 */
package in.melvarel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class OrderSuccessActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    /**
     * Fixed views from the layout, filled by displayOrderSummary.
     */
    TextView orderId,orderStatus,orderedOn,delivery,addressText,paymentType;

    /**
     * Raw string extras from the launching intent; amounts are shown exactly as passed and parsed
     * to numbers only for the tracked event.
     */
    String oNumber,oStatus,oPlacingTime,oDeliveryTime,oAddress,oPaymentType,oSubtotal,oDiscount,oDeliveryCharge,oAmount;
    /**
     * Start of the chosen delivery slot as a minute of the day, compared with
     * getCurrentMinuteOfDay; it is 0 when the extra is absent.
     */
    int oDeliverySlotBeginMinute;
    private TextView browseDishesButton;
    User currentUser;
    long startTime;
    AlarmManager am;

    TextView activityName;
    private MoEHelper mHelper;
    String walletApiUrl = SplashActivity.serverApiUrl + "wallet";

    private int creditDefaultForReferred, creditDefaultForReferrer;

    TextView inviteButton;
    TextView referLine1, referLine2, referLine3, referLine4;

    // The ordered dishes, copied from the cart on the first onCreate, so that a recreated screen
    // still lists them after the cart is cleared.
    static Map<Dish, Integer> orderedDishes = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created here, before onStart, because every lifecycle override below calls into
        // mHelper.
        mHelper = new MoEHelper(this);

        setContentView(R.layout.activity_order_success);

        // am has to be assigned before setOneTimeAlarm runs, since that method schedules through
        // it; this happens on every onCreate, recreation included.
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        setOneTimeAlarm();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        AddressActivity.addressCheckout = true;

        // The database is opened only long enough to read the logged-in user and is closed at
        // once.
        DBHelper db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        MainActivity.shouldRefreshList = true;
        startTime = System.currentTimeMillis();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.order_success_title);
        // The action-bar title is hidden; the visible name comes from the toolbar text view that
        // onResume fills.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Toolbar back button leaves the screen
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A missing string extra comes back as null, which the summary then prints and which makes
        // the matching parseDouble below throw.
        Intent i=getIntent();
        oNumber=i.getStringExtra("orderNumber");
        oStatus=i.getStringExtra("orderStatus");
        oPlacingTime=i.getStringExtra("orderPlacingTime");
        oDeliveryTime=i.getStringExtra("orderDeliveryTime");
        oAddress=i.getStringExtra("orderAddress");
        oPaymentType=i.getStringExtra("orderPaymentType");
        oSubtotal=i.getStringExtra("orderSubtotal");
        oDiscount=i.getStringExtra("orderDiscount");
        oAmount=i.getStringExtra("orderAmount");
        oDeliveryCharge=i.getStringExtra("orderDeliveryCharge");
        oDeliverySlotBeginMinute=i.getIntExtra("deliverySlotBeginMinute", 0);

        orderId=(TextView)findViewById(R.id.id_order_detail);
        orderStatus=(TextView)findViewById(R.id.status_order_detail);
        orderedOn=(TextView)findViewById(R.id.ordered_on_order_detail);
        delivery=(TextView)findViewById(R.id.delivery_order_detail);
        addressText=(TextView)findViewById(R.id.address_order_detail);
        paymentType=(TextView)findViewById(R.id.payment_order_detail);
        // savedInstanceState is null only on the first creation. On a recreation such as a
        // rotation, the cart was already cleared at the end of the earlier onCreate, so copying it
        // again would leave the summary with no dishes.
        if (savedInstanceState == null) {
            orderedDishes = new LinkedHashMap<>(Cart.getInstance().getDishes());
        }
        // Runs after the views are looked up and after the snapshot, because it reads both.
        displayOrderSummary();

        browseDishesButton=(TextView)findViewById(R.id.browse_dishes_button);

        // Built outside the try, so an event is still sent with whatever attributes were added
        // before any failure.
        PayloadBuilder builder = new PayloadBuilder();
        try {
            // MainActivity.orderDate is parsed as yyyyMMdd; a string in another shape throws and
            // skips every attribute after this point.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date orderDate = sdf.parse(MainActivity.orderDate);
            builder.putAttrDouble("discount", Double.parseDouble(oDiscount));
            builder.putAttrDouble("subtotal", Double.parseDouble(oSubtotal));
            builder.putAttrDouble("finalAmount", Double.parseDouble(oAmount));
            builder.putAttrDouble("deliveryCharges", Double.parseDouble(oDeliveryCharge));
            builder.putAttrString("paymentType", oPaymentType);
            builder.putAttrDate("orderDate", orderDate);
            builder.putAttrString("pod", Cart.getInstance().getMode());
            //if order is on demand
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            // On demand means the order date is today and the slot starts at most 60 minutes from
            // now. For example, at 12:30 (750) a 13:00 slot (780) gives 30 and counts, while a
            // 14:00 slot (840) gives 90 and does not. A slot that has already started gives a
            // negative difference and also counts.
            if(MainActivity.todaysDate.equalsIgnoreCase(MainActivity.orderDate) && oDeliverySlotBeginMinute - getCurrentMinuteOfDay() <= 60) {
                builder.putAttrBoolean("isOnDemand", true);
            } else {
                builder.putAttrBoolean("isOnDemand", false);
            }
            dbHelper.closeDB();


        } catch(Exception e) {
            e.printStackTrace();
        }
        // Tracked once per order, not again when the screen is recreated.
        if (savedInstanceState == null) {
            MoEHelper.getInstance(this).trackEvent("ORDER_SUCCESSFUL", builder.build());
        }
        browseDishesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // Clearing comes last because the snapshot above and the "pod" attribute both read the
        // cart first.
        Cart.getInstance().clearCart();

    }

    /**
     * Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once;
     * RTC_WAKEUP measures the trigger against wall-clock time and wakes the device when it fires.
     */
    public void setOneTimeAlarm() {
        Intent intent = new Intent(this, TimeAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Fires the TimeAlarm receiver half a second from now
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
    }

    /**
     * Returns minutes since midnight in the Asia/Kolkata zone, whatever the device's own zone is.
     * For example, 14:05 gives 14 * 60 + 5 = 845; the range is 0 to 1439.
     */
    public static int getCurrentMinuteOfDay(){
        String TIME_ZONE_IST = "Asia/Kolkata";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_IST));
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int currentTime = hours * 60 + minutes;
        return currentTime;
    }

    /**
     * Fills the fixed text views, then appends rows built in code to five containers from the
     * layout. Nothing is removed first, so each call adds another copy of every row.
     */
    private void displayOrderSummary() {
        orderId.setText("#" +oNumber);
        orderStatus.setText(oStatus);
        // The background colour is always order_pending, whatever status text was passed.
        orderStatus.setBackgroundColor(getResources().getColor(R.color.order_pending));
        try {
            // Wrapped so that a failure while logging or setting the placing time does not stop
            // the rest of the summary from being drawn.
            Log.d("orderedOn",oPlacingTime);
            orderedOn.setText(oPlacingTime);
        }catch (Exception e){
            e.printStackTrace();
        }

        delivery.setText(oDeliveryTime);
        addressText.setText(oAddress);
        paymentType.setText(oPaymentType);
        LinearLayout orderItemsSummary = (LinearLayout)findViewById(R.id.order_summary_order_details);
        LinearLayout orderSubtotal = (LinearLayout)findViewById(R.id.subtotal_order_details);
        LinearLayout orderDiscount = (LinearLayout)findViewById(R.id.discount_order_details);
        LinearLayout orderDeliveryCharges = (LinearLayout)findViewById(R.id.delivery_charges_order_details);
        LinearLayout orderFinalTotal = (LinearLayout)findViewById(R.id.final_amount_order_details);

        // Each amount row is a horizontal layout with two weight-1 columns, label on the left and
        // value on the right. The side padding is 5 times the density factor, in pixels, so it is
        // 10 px on an xhdpi screen.
        LinearLayout orderSubTotalRow = new LinearLayout(this);
        orderSubTotalRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderSubTotalRow.setOrientation(LinearLayout.HORIZONTAL);
        orderSubTotalRow.setPadding((int)(5*getScreenScaleFactor()), 0, (int)(5*getScreenScaleFactor()), 0);

        ProximaNovaRegularTextView itemSubtotalTextTag = new ProximaNovaRegularTextView(this);
        itemSubtotalTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemSubtotalTextTag.setGravity(Gravity.LEFT);
        itemSubtotalTextTag.setText("Subtotal");
        itemSubtotalTextTag.setTextColor(Color.BLACK);
        itemSubtotalTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderSubTotalRow.addView(itemSubtotalTextTag);
        ProximaNovaRegularTextView itemSubTotalText = new ProximaNovaRegularTextView(this);
        itemSubTotalText.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemSubTotalText.setGravity(Gravity.RIGHT);
        itemSubTotalText.setText(getResources().getString(R.string.Rs) + " " + oSubtotal);
        itemSubTotalText.setTextColor(Color.BLACK);
        itemSubTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderSubTotalRow.addView(itemSubTotalText);
        orderSubtotal.addView(orderSubTotalRow);

        LinearLayout orderDiscountRow = new LinearLayout(this);
        orderDiscountRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderDiscountRow.setOrientation(LinearLayout.HORIZONTAL);
        orderDiscountRow.setPadding((int)(5*getScreenScaleFactor()), 0, (int)(5*getScreenScaleFactor()), 0);

        ProximaNovaRegularTextView itemDiscountTextTag = new ProximaNovaRegularTextView(this);
        itemDiscountTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemDiscountTextTag.setGravity(Gravity.LEFT);
        itemDiscountTextTag.setText("Discount ");
        itemDiscountTextTag.setTextColor(Color.BLACK);
        itemDiscountTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDiscountRow.addView(itemDiscountTextTag);
        ProximaNovaRegularTextView itemDiscountText = new ProximaNovaRegularTextView(this);
        itemDiscountText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemDiscountText.setGravity(Gravity.RIGHT);
        // The discount value is shown with a leading minus before the currency symbol.
        itemDiscountText.setText("-" + getResources().getString(R.string.Rs) + " " + oDiscount);
        itemDiscountText.setTextColor(Color.BLACK);
        itemDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDiscountRow.addView(itemDiscountText);
        orderDiscount.addView(orderDiscountRow);

        LinearLayout orderFinalTotalRow = new LinearLayout(this);
        orderFinalTotalRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderFinalTotalRow.setOrientation(LinearLayout.HORIZONTAL);
        orderFinalTotalRow.setPadding((int)(5*getScreenScaleFactor()), 0, (int)(5*getScreenScaleFactor()), 0);

        // The total row uses the semi-bold text view, while the other amount rows use the regular
        // one.
        ProximaNovaSemiBoldTextView itemFinalTextTag = new ProximaNovaSemiBoldTextView(this);
        itemFinalTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemFinalTextTag.setGravity(Gravity.LEFT);
        itemFinalTextTag.setText("Total");
        itemFinalTextTag.setTextColor(Color.BLACK);
        itemFinalTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderFinalTotalRow.addView(itemFinalTextTag);
        ProximaNovaSemiBoldTextView itemFinalText = new ProximaNovaSemiBoldTextView(this);
        itemFinalText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemFinalText.setGravity(Gravity.RIGHT);
        itemFinalText.setText(getResources().getString(R.string.Rs) + " " + oAmount);
        itemFinalText.setTextColor(Color.BLACK);
        itemFinalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderFinalTotalRow.addView(itemFinalText);
        orderFinalTotal.addView(orderFinalTotalRow);

        // Built after the total, but it goes into its own container, so its place on screen is set
        // by the layout.
        LinearLayout orderDeliveryChargesRow = new LinearLayout(this);
        orderDeliveryChargesRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderDeliveryChargesRow.setOrientation(LinearLayout.HORIZONTAL);
        orderDeliveryChargesRow.setPadding((int)(5*getScreenScaleFactor()), 0, (int)(5*getScreenScaleFactor()), 0);

        ProximaNovaRegularTextView itemDeliveryChargesTextTag = new ProximaNovaRegularTextView(this);
        itemDeliveryChargesTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemDeliveryChargesTextTag.setGravity(Gravity.LEFT);
        itemDeliveryChargesTextTag.setText("Delivery Charges");
        itemDeliveryChargesTextTag.setTextColor(Color.BLACK);
        itemDeliveryChargesTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDeliveryChargesRow.addView(itemDeliveryChargesTextTag);
        ProximaNovaRegularTextView itemDeliveryChargesText = new ProximaNovaRegularTextView(this);
        itemDeliveryChargesText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        itemDeliveryChargesText.setGravity(Gravity.RIGHT);
        itemDeliveryChargesText.setText(getResources().getString(R.string.Rs) + " " + oDeliveryCharge);
        itemDeliveryChargesText.setTextColor(Color.BLACK);
        itemDeliveryChargesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDeliveryChargesRow.addView(itemDeliveryChargesText);
        orderDeliveryCharges.addView(orderDeliveryChargesRow);

        // One row per ordered dish, in the cart's order.
        for(Map.Entry<Dish, Integer> entry : orderedDishes.entrySet()) {
            Dish orderItem = entry.getKey();

            // "#0.00" keeps exactly two decimals and at least one integer digit, so 0.5 prints as
            // "0.50".
            DecimalFormat df = new DecimalFormat("#0.00");

            LinearLayout orderItemRow = new LinearLayout(this);
            orderItemRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            orderItemRow.setOrientation(LinearLayout.HORIZONTAL);
            orderItemRow.setPadding((int)(5*getScreenScaleFactor()), 0, (int)(5*getScreenScaleFactor()), 0);

            ProximaNovaRegularTextView itemQtyText = new ProximaNovaRegularTextView(this);
            itemQtyText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            itemQtyText.setGravity(Gravity.LEFT);
            itemQtyText.setText(String.valueOf(entry.getValue()) + "  x  ");
            itemQtyText.setTextColor(Color.BLACK);
            itemQtyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemQtyText);
            ProximaNovaRegularTextView itemNameText = new ProximaNovaRegularTextView(this);
            // Weights of 1, 3 and 1 give the dish name three fifths of the row's width.
            itemNameText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,3));
            itemNameText.setGravity(Gravity.LEFT);
            itemNameText.setText(orderItem.getName());
            itemNameText.setTextColor(Color.BLACK);
            itemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemNameText);
            ProximaNovaRegularTextView itemTotalText = new ProximaNovaRegularTextView(this);
            itemTotalText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            itemTotalText.setGravity(Gravity.RIGHT);
            // The line total is the dish's override price times the quantity from the map; for
            // example, 120.0 × 3 prints as "360.00".
            double dishSubTotal = orderItem.getOverridePrice() * entry.getValue();
            itemTotalText.setText(getResources().getString(R.string.Rs) + " " + df.format(dishSubTotal));
            itemTotalText.setTextColor(Color.BLACK);
            itemTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemTotalText);
            orderItemsSummary.addView(orderItemRow);


        }
    }

    /**
     * Maps the screen's density bucket to a multiplier relative to medium density. Any density not
     * listed, including low density, falls back to 1. It reads the display metrics again on every
     * call, and each row calls it twice.
     */
    private double getScreenScaleFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        double factor;
        switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                factor = 1;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                factor = 1.5;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                factor = 2;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                factor = 3;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                factor = 4;
                break;
            default:
                factor = 1;
        }
        return factor;
    }

    /**
     * Any menu item, the home button included, is treated as going back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets result code 107 for the launching activity, then finishes; any exception on the way is
     * printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            setResult(107);
            finish();
            super.onBackPressed();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog held statically on ConnectionDetector is dismissed if it is showing before the
     * stop is passed to MoEHelper.
     */
    @Override
    public void onStop() {
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        mHelper.onStop(this);
        super.onStop();
    }

    /**
     * The toolbar name is looked up and set again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHelper.onResume(this);
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Order Placed");
    }

    /**
     * This override and the ones below only pass each lifecycle callback on to mHelper, after the
     * framework's own handling.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause(this);
    }

    /**
     * MoEHelper writes into the same bundle whose presence in onCreate marks a recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * New intents delivered to this running instance are handed on to MoEHelper.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHelper.onNewIntent(this, intent);
    }

}
