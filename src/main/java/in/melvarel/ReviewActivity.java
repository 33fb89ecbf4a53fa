/*
 * Shows the dishes of one order so the signed-in user can rate them. onCreate reads the order id
 * from the launching intent, shows a loading indicator and, on a worker thread, queues a JSON
 * array GET to the rating endpoint for that order. On success, populateReviewsList turns each
 * element into a Review in reviewList, setupReviewList binds a ReviewAdapter to the list view, and
 * the indicator is hidden; on error only the indicator is hidden. The adapter and list view sit in
 * static fields so the static refreshList can redraw rows from outside the activity.
 */
package in.melvarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    long startTime;
    /**
     * The adapter is built over this same list object, so refilling it in place and calling
     * notifyDataSetChanged is enough to update the rows.
     */
    private List<Review> reviewList = new ArrayList<>();
    /**
     * Stays null until the first successful response creates an adapter.
     */
    public static ReviewAdapter reviewListAdapter;
    public static ListView reviewListView;
    TextView activityName;
    DBHelper db;
    String orderObjectId, userObjectId;
    User currentUser;
    private MoEHelper mHelper;

    JSONArray myReviews;
    Boolean reviewsRetrieved = false;
    /**
     * Base URL of the rating endpoint; retrieveRatingsFromBackend appends the order id as a query
     * parameter.
     */
    String ratingApiUrl = SplashActivity.serverApiUrl + "rating";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper=new MoEHelper(this);
        setContentView(R.layout.activity_review);
        MainActivity.shouldRefreshList = true;
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        startTime = System.currentTimeMillis();
        setSupportActionBar(mToolbar);
        // The action bar title is set and then hidden; the visible heading is the toolbar's own
        // text view, filled in onResume.
        getSupportActionBar().setTitle(R.string.review_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // If the extra is absent this is null, and string concatenation then sends the text "null"
        // as the order id.
        orderObjectId = getIntent().getStringExtra("orderObjectId");
        reviewListView = (ListView) findViewById(R.id.review_list);

        PayloadBuilder builder = new PayloadBuilder();
        MoEHelper.getInstance(ReviewActivity.this).trackEvent("RATE_ACTIVITY_OPENED", builder.build());

        db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        // With no logged-in user no request is made, the indicator is never shown and the list
        // stays empty.
        if (currentUser != null) {
            userObjectId = currentUser.getObjectId();
            // The indicator is shown before the worker starts; both the response and the error
            // listener hide it.
            startProgressDialog();
            // The worker thread only builds the URL and enqueues the request.
            new Thread(new Runnable() {
                public void run() {
                    retrieveRatingsFromBackend(orderObjectId);
                }
            }).start();
        }
    }

    public void onStop() {
        // Closes ConnectionDetector's shared alert dialog if it is still showing when the screen
        // stops.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        mHelper.onStop(ReviewActivity.this);
        super.onStop();
    }

    public static void refreshList() {
        // This refreshes the list based on changes in data source.
        try {
            // Before the first response the adapter is still null; the resulting
            // NullPointerException is caught here and printed.
            reviewListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();
        mHelper.onResume(this);
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Rate your Order");

    }

    private void retrieveRatingsFromBackend(String orderObjectId) {
        // For example, order id "o42" gives ratingApiUrl + "?orderId=o42".
        String finalUrl = ratingApiUrl + "?orderId=" + orderObjectId;
        // Clearing the queue's cache first stops an earlier cached response for this URL from
        // standing in for the current ratings.
        VolleySingleton.getInstance(getApplicationContext(), ReviewActivity.this).getRequestQueue().getCache().clear();
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), ReviewActivity.this);
        volleyInstance.addToRequestQueue(createRatingsJsonArrayRequest(finalUrl));
    }

    /**
     * Rebuilds reviewList from the server array. Each element needs dish and chef objects, each
     * with id, name and an image object, plus a numeric rating. A missing key throws
     * JSONException, which drops only that element. An "id" or "review" holding JSON null comes
     * back from getString as the text "null" and is kept as Java null. A null id later makes the
     * adapter post a new rating instead of updating an existing one.
     */
    private void populateReviewsList(JSONArray reviews) {
        reviewList.clear();

        for (int index = 0; index < reviews.length(); index++) {
            Review review;
            String reviewObjectId = null;
            String dishObjectId, chefObjectId;
            String dishName, chefName;
            double dishPrice;
            String dishImageUrl, chefImageUrl;
            boolean isChef;
            double rating;
            String reviewText = null;

            try {
                JSONObject reviewObject = reviews.getJSONObject(index);
                if (!reviewObject.getString("id").equals("null")) {
                    reviewObjectId = reviewObject.getString("id");
                }
                JSONObject dishObject = reviewObject.getJSONObject("dish");
                dishObjectId = dishObject.getString("id");
                dishName = dishObject.getString("name");
                dishPrice = dishObject.getDouble("price");
                JSONObject dishImageObject = dishObject.getJSONObject("image");
                // The image object is keyed by density name, so a 320 dpi screen reads its "xhdpi"
                // entry.
                dishImageUrl = dishImageObject.getString(getScreenDensity());
                JSONObject chefObject = reviewObject.getJSONObject("chef");
                chefObjectId = chefObject.getString("id");
                chefName = chefObject.getString("name");
                JSONObject chefImageObject = chefObject.getJSONObject("image");
                chefImageUrl = chefImageObject.getString(getScreenDensity());
                // The adapter uses this flag to choose between the "By Chef " and "By " prefixes.
                isChef = chefObject.getBoolean("isChef");
                rating = reviewObject.getDouble("rating");
                if (!reviewObject.getString("review").equals("null")) {
                    reviewText = reviewObject.getString("review");
                }
                // Each review carries this screen's order and user ids, which the adapter sends
                // when it creates a new rating.
                review = new Review(reviewObjectId, orderObjectId, userObjectId, dishObjectId, chefObjectId, dishName, dishPrice, chefName, dishImageUrl, chefImageUrl, rating, reviewText, isChef);
                reviewList.add(review);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupReviewList() {
        // A new adapter is built on every successful load.
        reviewListAdapter = new ReviewAdapter(ReviewActivity.this, R.layout.review_list_item, reviewList);
        // Attaching the adapter is posted to the UI thread, where list views must be changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reviewListView.setAdapter(reviewListAdapter);
            }
        });

    }

    private JsonArrayRequest createRatingsJsonArrayRequest(String url) {
        // Request a json array response from the provided URL.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("JSONArrayRequest", response.toString());
                        myReviews = response;
                        reviewsRetrieved = true;
                        // The list is filled before the adapter is created over it, so the first
                        // layout already shows every parsed review.
                        populateReviewsList(myReviews);
                        setupReviewList();
                        stopProgressDialog();


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure reviewList is left as it was, which is empty on a first load.
                VolleyLog.d("JSONArrayRequest", "Error: " + error.getMessage());
                stopProgressDialog();
            }
        }
        );
        return jsonRequest;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's home button, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps densityDpi to the key used in the server's image objects: 160 gives "mdpi", 240 "hdpi",
     * 320 "xhdpi" and 480 "xxhdpi". 640 and every other value, including in-between densities such
     * as 420, also give "xxhdpi".
     */
    public String getScreenDensity() {
        String screenDensity = null;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM:
                screenDensity = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                screenDensity = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                screenDensity = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                screenDensity = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                screenDensity = "xxhdpi";
                break;
            default:
                screenDensity = "xxhdpi";
        }
        return screenDensity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause(ReviewActivity.this);
    }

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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHelper.onNewIntent(ReviewActivity.this,intent);
    }

    /**
     * Makes the loading indicator in the layout visible; stopProgressDialog sets it to GONE, so it
     * takes no space when hidden.
     */
    void startProgressDialog() {
        final View progressBar = findViewById(R.id.avloadingIndicatorView);
        progressBar.setVisibility(View.VISIBLE);
    }

    void stopProgressDialog() {
        final View progressBar = findViewById(R.id.avloadingIndicatorView);
        progressBar.setVisibility(View.GONE);
    }
}
