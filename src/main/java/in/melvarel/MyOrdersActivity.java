/*
 * Shows the logged-in user's past orders. onCreate reads the current user from the local database,
 * shows the loading indicator and, on a new thread, queues a JSON array request for that user's
 * orders. The success listener parses the response into orderList with populateOrderList, then
 * either binds that list to a RecyclerView or hides the list and shows the no-orders text. The
 * error listener shows the same text, and both listeners hide the indicator. With no logged-in
 * user no request is made, so neither the list nor the empty text appears.
 */
package in.melvarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends AppCompatActivity {

    private OrderAdapter orderListAdapter;
    /**
     * Null until the first non-empty response, because the adapter is created only in
     * setupRecyclerListView.
     */
    public OrderRecyclerAdapter orderRecyclerAdapter;
    /**
     * Looked up only inside setupRecyclerListView, so it stays null after an empty or failed load;
     * the empty-state code checks for that.
     */
    public RecyclerView orderListView;
    /**
     * Cleared and refilled on each response and handed to the adapter as the same list object, not
     * a copy.
     */
    private List<Order> orderList = new ArrayList<Order>();
    DBHelper db;
    /**
     * Keeps the raw JSON array from the last successful response.
     */
    JSONArray myOrders;
    User currentUser;
    Boolean ordersRetrieved = false;
    private TextView noOrdersText;

    public MyOrdersActivity() {
    }

    /**
     * Built when the activity object is constructed, so it uses whatever
     * SplashActivity.serverApiUrl holds at that moment.
     */
    String orderApiUrl = SplashActivity.serverApiUrl + "order";

    private Toolbar mToolbar;
    TextView activityName;

    /**
     * Set to the creation time in milliseconds in onCreate.
     */
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_orders);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        startTime = System.currentTimeMillis();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.my_orders_title);
        // The action bar title stays hidden; the visible name is the activity_name_toolbar text
        // set in onResume.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar's own back view behaves like the system back button.
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        noOrdersText = (TextView) findViewById(R.id.no_orders);
        // The database is opened only to read the logged-in user and is closed straight away;
        // currentUser is kept for the request thread.
        db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        if (currentUser != null) {
            startProgressDialog();
            // The thread only builds the URL and enqueues the request; the parsing and UI work
            // happen later in the request's listeners.
            new Thread(new Runnable() {
                public void run() {
                    retrieveOrdersFromBackend(currentUser);
                }
            }).start();
        }
    }

    private void setupRecyclerListView(List<Order> orders_list) {
        orderListView = (RecyclerView) findViewById(R.id.order_list);
        // Sets the size as fixed, uses a vertical linear layout and wraps the given list in a new
        // OrderRecyclerAdapter.
        orderListView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        orderListView.setLayoutManager(layoutManager);

        orderRecyclerAdapter = new OrderRecyclerAdapter(orders_list, this);
        orderListView.setAdapter(orderRecyclerAdapter);
    }

    private void retrieveOrdersFromBackend(User currentUser) {
        String finalUrl;
        // The object id is appended without URL encoding, e.g. id abc gives the order URL followed
        // by ?userId=abc.
        finalUrl = orderApiUrl + "?userId=" + currentUser.getObjectId();
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
        volleyInstance.addToRequestQueue(createMyOrdersJsonArrayRequest(finalUrl));
    }

    /**
     * Each order is parsed inside its own try, so a missing or mistyped required field drops only
     * that order, prints the stack trace and moves on to the next one. Server order is kept.
     */
    private void populateOrderList(JSONArray orders) {
        orderList.clear();
        for(int i = 0; i < orders.length(); i++) {
            try {
                //Each orders object will come as a JSONObject
                JSONObject orderItem = orders.getJSONObject(i);

                String orderId = orderItem.getString("id");
                String orderIdentifier = orderItem.getString("identifier");
                String datePlaced = orderItem.getString("placedAt");
                String orderDate = orderItem.getString("orderDate");
                String orderStatus = orderItem.getString("status");
                // Stays 0 when deliveryCharge is absent or not a number, because the inner catch
                // swallows the getDouble failure.
                double deliveryCharges = 0;
                // Three lines: fullAddress, then the delivery area's name, then its city. A
                // missing deliveryAddress or deliveryArea object skips the whole order.
                String orderAddress = orderItem.getJSONObject("deliveryAddress")
                        .getString("fullAddress") + "\n" +
                        orderItem.getJSONObject("deliveryAddress").getJSONObject("deliveryArea")
                                .getString("name") + "\n" +
                        orderItem.getJSONObject("deliveryAddress").getJSONObject("deliveryArea")
                                .getString("city");

                // The order date followed by the formatted slot in brackets, e.g. date D and slot
                // S give "D (S)".
                String deliveryTime = orderItem.getString("orderDate") + " (" + orderItem.getString("deliveryTimeSlotFormatted") + ")";
                String paymentType = orderItem.getString("paymentMethod");
                try {
                    deliveryCharges = orderItem.getDouble("deliveryCharge");
                }catch(Exception e){
                    //do nothing as charges are null
                }
                Order orderObject = new Order(orderId, orderIdentifier, orderStatus, datePlaced);

                orderObject.setOrderAddress(orderAddress);
                orderObject.setDeliveryTime(deliveryTime);
                orderObject.setPaymentType(paymentType);

                Log.d("placedat", datePlaced);
                // datePlaced already went into the constructor and is set again here.
                orderObject.setDatePlaced(datePlaced);
                orderObject.setOrderDate(orderDate);

//                Check promocode and credits
                if(!orderItem.getString("promoCode").equals("null"))
                {
                    // org.json's getString turns a JSON null into the text "null", so this branch
                    // runs only for a real promo code; a missing promoCode or promoDiscount key
                    // skips the order.
                    orderObject.setPromoCode(orderItem.getString("promoCode"));
                    orderObject.setPromoDiscount(orderItem.getDouble("promoDiscount"));
                }else{
                    // Without a promo code, numberOfCredits is stored as the credit discount; if
                    // that key is missing the order is skipped.
                    orderObject.setCreditDiscount(orderItem.getDouble("numberOfCredits"));
                }

                orderObject.setDeliveryCharges(deliveryCharges);
                //look through all of the orderitem json object and  create an orderitem object and add them to the orderObject
                JSONArray orderItemsList = orderItem.getJSONArray("orderItems");

                // Each item needs dish, finalPrice and quantity; the quantity is passed to
                // insertOrderItem separately from the item itself.
                for(int j = 0; j < orderItemsList.length(); j++){
                    JSONObject orderItemObj = orderItemsList.getJSONObject(j);
                    String dishName = orderItemObj.getString("dish");
                    double price = orderItemObj.getDouble("finalPrice");
                    int quantity = orderItemObj.getInt("quantity");

                    OrderItem tempItem = new OrderItem(dishName, price);
                    orderObject.insertOrderItem(tempItem, quantity);
                }

                // Called last, after charges, discounts and every item have been set on the order.
                orderObject.setTotals();

                // Reached only when every required field of this order parsed.
                orderList.add(orderObject);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }//end for
    }

    private void setupOrderList(){
        setupRecyclerListView(orderList);
    }

    /**
     * Builds a GET request for a JSON array; it is not queued here, the caller adds it to the
     * Volley queue.
     */
    private JsonArrayRequest createMyOrdersJsonArrayRequest(String url){

        // Initialize a new JsonArrayRequest instance
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("JSONArrayRequest", response.toString());

                        myOrders = response;
                        ordersRetrieved = true;
                        //Get the data and populate the order list
                        populateOrderList(myOrders);

                        // If every order failed to parse, the list is empty and the no-orders text
                        // is shown even though the server returned entries.
                        if(orderList.size()>0) {
                            // Each successful response builds a fresh RecyclerView adapter over
                            // orderList.
                            setupOrderList();
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The null check is needed because the RecyclerView reference
                                    // is set only once orders have been shown.
                                    if (orderListView != null)
                                        orderListView.setVisibility(View.GONE);
                                    noOrdersText.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // The indicator is hidden in both the filled and the empty case.
                        stopProgressDialog();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Do something when error occurred
                        VolleyLog.d("JSONArrayRequest","Error: " + error.getMessage());
                        // A failed request gets the same empty state as a response with no usable
                        // orders.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (orderListView != null)
                                    orderListView.setVisibility(View.GONE);
                                noOrdersText.setVisibility(View.VISIBLE);
                            }
                        });
                        stopProgressDialog();
                    }
                });

        // Return the request
        return jsonArrayRequest;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, including the home arrow, leads back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {

        // Dismisses the shared connection dialog from ConnectionDetector so it does not stay up
        // after this screen stops.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing())
            ConnectionDetector.dismissDialog();

        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();

        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        // Set on every resume, so the label is restored each time the screen returns.
        activityName.setText("My Orders");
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

    /**
     * Shows the loading view in the layout rather than a dialog; stopProgressDialog hides the same
     * view.
     */
    void startProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }

    void stopProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }
}
