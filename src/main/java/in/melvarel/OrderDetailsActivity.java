/*
 * Shows one order's number, status, dates, address, payment type, price breakdown and item lines,
 * and for delivered orders offers a review screen and an emailed invoice. onCreate takes the full
 * order from a static field and finishes at once if it is null. It then reads the summary values
 * from string extras, whose keys match the ones OrderAdapter puts, and calls displayOrderSummary,
 * which builds each price row and one row per ordered item in code. The invoice menu action
 * appears only for delivered orders. Selecting it sends the logged-in user's email and the order
 * number to the server through the shared Volley queue and reports the outcome in a toast.
 */
package in.melvarel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity {

    /**
     * Views bound in onCreate; activityName is bound later, in onResume.
     */
    TextView orderId, orderStatus, orderedOn, delivery,
            addressText, paymentType, rateAndReviewButton, activityName;
    /**
     * Summary values kept exactly as the intent extras delivered them, as text; none are parsed or
     * reformatted before display.
     */
    String oStatus, oNumber, oPlacingTime,
            oDeliveryTime, oAddress, oPaymentType, oSubtotal, oDiscount, oDeliveryCharges, oAmount;
    /**
     * Full order object; only its object id and its item map are used, for the review screen and
     * the item rows.
     */
    Order o;
    private Toolbar mToolbar;
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        pd=new ProgressDialog(this);
        pd.setMessage("Generating Invoice...");
        //initialise toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Order Details");
        // The toolbar shows its own name view, set in onResume, instead of the action bar title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent i = getIntent();

        // finish alone would not stop onCreate, so the return keeps the code below from using a
        // null order.
        o = OrderRecyclerAdapter.selectedOrder;
        if (o == null) {
            finish();
            return;
        }
        oNumber = i.getStringExtra("orderNumber");
        oStatus = i.getStringExtra("orderStatus");
        oPlacingTime = i.getStringExtra("orderPlacingTime");
        oDeliveryTime = i.getStringExtra("orderDeliveryTime");
        oAddress = i.getStringExtra("orderAddress");
        oPaymentType = i.getStringExtra("orderPaymentType");
        oSubtotal = i.getStringExtra("orderSubtotal");
        oDiscount = i.getStringExtra("orderDiscount");
        oAmount = i.getStringExtra("orderAmount");
        oDeliveryCharges = i.getStringExtra("orderDeliveryCharge");
        orderId = (TextView) findViewById(R.id.id_order_detail);
        orderStatus = (TextView) findViewById(R.id.status_order_detail);
        orderedOn = (TextView) findViewById(R.id.ordered_on_order_detail);
        delivery = (TextView) findViewById(R.id.delivery_order_detail);
        addressText = (TextView) findViewById(R.id.address_order_detail);
        paymentType = (TextView) findViewById(R.id.payment_order_detail);
        rateAndReviewButton = (TextView) findViewById(R.id.rate_and_review_button);
        // The orderStatus extra is required: a missing extra gives null and this call throws. Any
        // status other than delivered, in any letter case, hides the review button.
        if (!oStatus.equalsIgnoreCase("delivered")) {
            rateAndReviewButton.setVisibility(View.GONE);
        }
        rateAndReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailsActivity.this,ReviewActivity.class);
                intent.putExtra("orderObjectId",o.getObjectId());
                startActivity(intent);
            }
        });

        // Runs after every view and extra is bound, because the summary reads all of them.
        displayOrderSummary();
    }

    /**
     * Each price row is a horizontal LinearLayout with a label and a value, both width 0 and
     * weight 1, so they split the row equally. Item rows use weights 1, 3 and 1, so the dish name
     * gets three fifths of the width. Views are appended to the layout's containers, so a second
     * call would add duplicate rows.
     */
    private void displayOrderSummary() {
        orderId.setText("#" + oNumber);
        orderStatus.setText(oStatus);
        // The color is chosen from the text just displayed, which is the status extra.
        setBackgroundColorForOrderStatus(orderStatus.getText().toString());
        Log.d("orderedOn", oPlacingTime);
        orderedOn.setText(oPlacingTime);
        delivery.setText(oDeliveryTime);
        addressText.setText(oAddress);
        paymentType.setText(oPaymentType);
        LinearLayout orderItemsSummary = (LinearLayout) findViewById(R.id.order_summary_order_details);
        LinearLayout orderSubtotal = (LinearLayout) findViewById(R.id.subtotal_order_details);
        LinearLayout orderDiscount = (LinearLayout) findViewById(R.id.discount_order_details);
        LinearLayout orderFinalTotal = (LinearLayout) findViewById(R.id.final_amount_order_details);
        LinearLayout orderDeliveryCharges = (LinearLayout) findViewById(R.id.delivery_charges_order_details);
        LinearLayout orderSubTotalRow = new LinearLayout(this);
        orderSubTotalRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderSubTotalRow.setOrientation(LinearLayout.HORIZONTAL);
        // Five pixels times the density factor, e.g. 15 pixels on an xxhdpi screen and 5 on mdpi;
        // used as left and right padding on every row built below.
        int horizontalPadding = (int)(5 * getScreenScaleFactor());

        orderSubTotalRow.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        ProximaNovaRegularTextView itemSubtotalTextTag = new ProximaNovaRegularTextView(this);
        itemSubtotalTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemSubtotalTextTag.setGravity(Gravity.LEFT);
        itemSubtotalTextTag.setText("Subtotal");
        itemSubtotalTextTag.setTextColor(Color.BLACK);
        itemSubtotalTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderSubTotalRow.addView(itemSubtotalTextTag);

        ProximaNovaRegularTextView itemSubTotalText = new ProximaNovaRegularTextView(this);
        itemSubTotalText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemSubTotalText.setGravity(Gravity.RIGHT);
        // The value is the extra's text unchanged, so a subtotal sent as "120.5" shows as "120.5".
        // Only the item totals below are formatted to two decimals.
        itemSubTotalText.setText(getResources().getString(R.string.Rs) + " " + oSubtotal);
        itemSubTotalText.setTextColor(Color.BLACK);
        itemSubTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderSubTotalRow.addView(itemSubTotalText);
        orderSubtotal.addView(orderSubTotalRow);

        LinearLayout orderDiscountRow = new LinearLayout(this);
        orderDiscountRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderDiscountRow.setOrientation(LinearLayout.HORIZONTAL);
        orderDiscountRow.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        ProximaNovaRegularTextView itemDiscountTextTag = new ProximaNovaRegularTextView(this);
        itemDiscountTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemDiscountTextTag.setGravity(Gravity.LEFT);
        itemDiscountTextTag.setText("Discount");
        itemDiscountTextTag.setTextColor(Color.BLACK);
        itemDiscountTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDiscountRow.addView(itemDiscountTextTag);

        ProximaNovaRegularTextView itemDiscountText = new ProximaNovaRegularTextView(this);
        itemDiscountText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemDiscountText.setGravity(Gravity.RIGHT);
        // The discount text gets a leading minus sign before the currency string.
        itemDiscountText.setText("-"+getResources().getString(R.string.Rs) + " " + oDiscount);
        itemDiscountText.setTextColor(Color.BLACK);
        itemDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDiscountRow.addView(itemDiscountText);
        orderDiscount.addView(orderDiscountRow);

        LinearLayout orderFinalTotalRow = new LinearLayout(this);
        orderFinalTotalRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderFinalTotalRow.setOrientation(LinearLayout.HORIZONTAL);
        orderFinalTotalRow.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        ProximaNovaSemiBoldTextView itemFinalTextTag = new ProximaNovaSemiBoldTextView(this);
        itemFinalTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemFinalTextTag.setGravity(Gravity.LEFT);
        itemFinalTextTag.setText("Total");
        itemFinalTextTag.setTextColor(Color.BLACK);
        itemFinalTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderFinalTotalRow.addView(itemFinalTextTag);

        ProximaNovaSemiBoldTextView itemFinalText = new ProximaNovaSemiBoldTextView(this);
        itemFinalText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemFinalText.setGravity(Gravity.RIGHT);
        itemFinalText.setText(getResources().getString(R.string.Rs) + " " + oAmount);
        itemFinalText.setTextColor(Color.BLACK);
        itemFinalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderFinalTotalRow.addView(itemFinalText);
        orderFinalTotal.addView(orderFinalTotalRow);

        LinearLayout orderDeliveryChargesRow = new LinearLayout(this);
        orderDeliveryChargesRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderDeliveryChargesRow.setOrientation(LinearLayout.HORIZONTAL);
        orderDeliveryChargesRow.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        ProximaNovaRegularTextView itemDeliveryChargesTextTag = new ProximaNovaRegularTextView(this);
        itemDeliveryChargesTextTag.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemDeliveryChargesTextTag.setGravity(Gravity.LEFT);
        itemDeliveryChargesTextTag.setText("Delivery Charges");
        itemDeliveryChargesTextTag.setTextColor(Color.BLACK);
        itemDeliveryChargesTextTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDeliveryChargesRow.addView(itemDeliveryChargesTextTag);

        ProximaNovaRegularTextView itemDeliveryChargesText = new ProximaNovaRegularTextView(this);
        itemDeliveryChargesText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        itemDeliveryChargesText.setGravity(Gravity.RIGHT);
        itemDeliveryChargesText.setText(getResources().getString(R.string.Rs) + " " + oDeliveryCharges);
        itemDeliveryChargesText.setTextColor(Color.BLACK);
        itemDeliveryChargesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        orderDeliveryChargesRow.addView(itemDeliveryChargesText);
        orderDeliveryCharges.addView(orderDeliveryChargesRow);

        // Each map key is an ordered item and its value the quantity; rows appear in the map's
        // iteration order, one per entry.
        for (Map.Entry<OrderItem, Integer> entry : o.getOrderItems().entrySet()) {
            OrderItem orderItem = entry.getKey();
            DecimalFormat df = new DecimalFormat("#0.00");

            LinearLayout orderItemRow = new LinearLayout(this);
            orderItemRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            orderItemRow.setOrientation(LinearLayout.HORIZONTAL);
            orderItemRow.setPadding(horizontalPadding, 0, horizontalPadding, 0);

            ProximaNovaRegularTextView itemQtyText = new ProximaNovaRegularTextView(this);
            itemQtyText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            itemQtyText.setGravity(Gravity.LEFT);
            itemQtyText.setText("" + entry.getValue() + "  x  ");
            itemQtyText.setTextColor(Color.BLACK);
            itemQtyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemQtyText);

            ProximaNovaRegularTextView itemNameText = new ProximaNovaRegularTextView(this);
            itemNameText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f));
            itemNameText.setGravity(Gravity.LEFT);
            itemNameText.setText(orderItem.getDishName());
            itemNameText.setTextColor(Color.BLACK);
            itemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemNameText);

            ProximaNovaRegularTextView itemTotalText = new ProximaNovaRegularTextView(this);
            itemTotalText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            itemTotalText.setGravity(Gravity.RIGHT);

            // Price times quantity, e.g. 45.5 × 3 = 136.5, shown as "136.50" by the #0.00 format.
            double dishSubTotal = orderItem.getPrice() * entry.getValue();
            itemTotalText.setText(getResources().getString(R.string.Rs) + " " + df.format(dishSubTotal));
            itemTotalText.setTextColor(Color.BLACK);
            itemTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            orderItemRow.addView(itemTotalText);

            orderItemsSummary.addView(orderItemRow);

        }
    }

    /**
     * Matching ignores letter case; any status other than cancelled, delivered or pending,
     * including failed or an unknown value, gets the failed color.
     */
    private void setBackgroundColorForOrderStatus(String orderStatus1) {
        if (orderStatus1.equalsIgnoreCase("cancelled")) {
            orderStatus.setBackgroundColor(getResources().getColor(R.color.order_cancelled));
        } else if (orderStatus1.equalsIgnoreCase("delivered")) {
            orderStatus.setBackgroundColor(getResources().getColor(R.color.order_delivered));
        } else if (orderStatus1.equalsIgnoreCase("pending")) {
            orderStatus.setBackgroundColor(getResources().getColor(R.color.order_pending));
        } else {
            orderStatus.setBackgroundColor(getResources().getColor(R.color.order_failed));
        }
    }

    /**
     * The menu is inflated only for delivered orders, and the returned flag tells the framework
     * whether to show it, so other orders get no options menu at all.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean delivered;

        if(!oStatus.equalsIgnoreCase("DELIVERED")) {

            delivered=false;
        }else{
            delivered=true;
            getMenuInflater().inflate(R.menu.menu_order_details, menu);


            // The item uses a custom action view, whose label is set here in code.
            LinearLayout linearLayout= (LinearLayout) menu.findItem(R.id.action_email_invoice).getActionView();
            TextView faqtextview =(TextView) linearLayout.findViewById(R.id.faqtextview);
            faqtextview.setText("Email Invoice");
            final Menu m= menu;
            final MenuItem item=m.findItem(R.id.action_email_invoice);
            // A custom action view takes its own clicks, so this forwards them through
            // performIdentifierAction, which reaches onOptionsItemSelected as a normal menu
            // selection would.
            item.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m.performIdentifierAction(item.getItemId(),0);
                }
            });
        }
        return delivered;


    }

    /**
     * The invoice item sends the email and reports the event handled. Any other item, such as the
     * toolbar's home button, goes back and then lets the superclass handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected=false;
        switch (item.getItemId()) {
            case R.id.action_email_invoice:
                itemSelected=true;
                emailInvoice();
                break;
            default:
                onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return itemSelected;

    }

    /**
     * If no user is logged in, nothing is sent and no message is shown. The email is URL-encoded
     * as UTF-8 before it goes into the query string. Any exception, from the database or from
     * encoding, is caught and shown as a generic toast.
     */
    private void emailInvoice() {
        try{
            DBHelper db = new DBHelper(getApplicationContext());
            if (db.getCurrentLoggedInUser() != null) {
                String emailId = db.getCurrentLoggedInUser().getEmail();
                db.closeDB();
                VolleySingleton volleyInstance =
                        VolleySingleton.getInstance(getApplicationContext(), this);
                volleyInstance.addToRequestQueue(sendEmailAPI(SplashActivity.serverApiUrl + "sendInvoice?email=" + URLEncoder.encode(emailId, "UTF-8") + "&identifier=" + oNumber));

            }
            db.closeDB();
        }catch(Exception e){
            Toast.makeText(this, "Something went wrong! Please try again later.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    private JsonObjectRequest sendEmailAPI(final String emailAPI) {
        Log.d("EmailInvoiceAPI",emailAPI);
        // A null body makes Volley send a GET. The reply is not read; it or a failure is told in a toast.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(emailAPI, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("EmailInvoiceAPI",emailAPI);
                                Toast.makeText(OrderDetailsActivity.this, "Your invoice has been mailed to your registered email id", Toast.LENGTH_SHORT).show();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("textError",error.toString());
                        Toast.makeText(OrderDetailsActivity.this, "Something went wrong! Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
        return jsonObjectRequest;
    }

    /**
     * Maps the density bucket to a pixel multiplier. Any density outside the six listed buckets,
     * such as a 420 dpi screen, falls to the default 1.0 rather than to a nearby value.
     */
    private double getScreenScaleFactor() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double screenScale;
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                //ldpi
                screenScale =1.0;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                //mdpi
                screenScale =1.0;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                //hdpi
                screenScale =1.5;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                //xhdpi
                screenScale =2.0;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                //xxhdpi
                screenScale=3.0;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                //xxxhdpi
                screenScale =4.0;
                break;
            default:
                screenScale =1.0;                               //default factor
        }
        return screenScale;
    }

    /**
     * The toolbar name is reset on every resume, not only on first creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        ///Initialise Activity Names for Toolbar
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Details");
    }

    /**
     * These lifecycle overrides only call the superclass. Nothing extra is saved or restored,
     * because onCreate rebuilds the screen from the intent extras and the static order.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
