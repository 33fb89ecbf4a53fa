/*
 * Shows one chef's profile screen. onCreate reads the chef id, name and title from the starting
 * intent, logs an opening event and queues a Volley request for the chef's details. It then binds
 * the views. The response listener later fills fields from the JSON, loads a density-specific
 * photo with Glide, and shows or hides the rating and meals rows by thresholds. Each lifecycle
 * override forwards to the MoEHelper created at the start of onCreate.
 */
package in.melvarel;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChefActivity extends AppCompatActivity {

    /**
     * Spinner over the chef photo. It is hidden when Glide finishes or fails, or when the details
     * request fails.
     */
    ProgressBar progressBar;
    private Toolbar mToolbar;

    private ImageView chefImage;
    private TextView chefName;
    private TextView chefTitle;
    private TextView chefDescription;

    private LinearLayout chefRatingInfo;
    private RatingBar chefRating;
    private TextView numberOfRatings;
    private TextView totalMealsServed;

    /**
     * The chef's id, name and title come only from the starting intent, not from the details
     * response.
     */
    String chefIdText;
    String chefNameText;
    String chefTitleText;
    String chefImageUrl;
    String chefDescriptionText;
    /**
     * These are set only when the response key is present and not null, so on a first load they
     * otherwise stay 0, which hides the rating and meals rows.
     */
    double chefAverageRating;
    int chefNumberOfRatings;
    int chefTotalMealsServed;

    TextView activityName;

    long startTime;
    boolean isChef;

    /**
     * Created first in onCreate, before any lifecycle override forwards to it.
     */
    private MoEHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new MoEHelper(this);
        setContentView(R.layout.activity_chef);
        startTime = System.currentTimeMillis();

        Intent activityStartIntent = getIntent();
        // A missing extra reads as null. A null title later hides the title view, and a null id is
        // appended to the request URL as the text null.
        chefIdText = activityStartIntent.getStringExtra("chefId");
        chefNameText = activityStartIntent.getStringExtra("chefName");
        chefTitleText = activityStartIntent.getStringExtra("chefTitle");

        PayloadBuilder payloadBuilder = new PayloadBuilder();
        payloadBuilder.putAttrString("chefName", chefNameText);
        // Sends an opening event carrying the chef name from the intent.
        MoEHelper.getInstance(this).trackEvent("CHEF_ACTIVITY_OPENED", payloadBuilder.build());

        progressBar = (ProgressBar) findViewById(R.id.progressBarForChefImageLoading);

        // The request is queued before the views are looked up below. This works because Volley
        // delivers responses on the main thread, so the listener cannot run until onCreate has
        // returned and the view fields are assigned.
        VolleySingleton volleyRequest = VolleySingleton.getInstance(getApplicationContext(),this);
        volleyRequest.addToRequestQueue(
                createChefJsonObjectRequest(SplashActivity.serverApiUrl + "chefDetails/" + chefIdText)
        );

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(chefNameText);
        // The action bar title is turned off. The name is shown in the toolbar's own TextView,
        // which onResume fills.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        chefImage = (ImageView) findViewById(R.id.chef_image);
        chefName = (TextView) findViewById(R.id.chef_name);
        chefTitle = (TextView) findViewById(R.id.chef_title);
        chefDescription = (TextView) findViewById(R.id.chef_description);
        chefRatingInfo = (LinearLayout) findViewById(R.id.rating_info);
        chefRating = (RatingBar) findViewById(R.id.chef_rating);
        numberOfRatings = (TextView) findViewById(R.id.chef_number_of_ratings);
        totalMealsServed = (TextView) findViewById(R.id.total_meals_served);

        // The cast and the layer indices below require the rating bar's progress drawable to be a
        // LayerDrawable with at least three layers.
        LayerDrawable stars = (LayerDrawable) chefRating.getProgressDrawable();

        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffb42a"), PorterDuff.Mode.SRC_ATOP); // for filled stars
        stars.getDrawable(0).setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP); // for empty stars
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the home arrow included, is handled as a back press.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHelper.onResume(this);
        // Looked up and filled again on each resume with the name read in onCreate.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText(chefNameText);
    }

    @Override
    public void onStop(){
        mHelper.onStop(this);
        // The connection dialog is a shared static, so it is closed here if it is on screen when
        // this screen stops.
        if(ConnectionDetector.alertDialog !=null && ConnectionDetector.alertDialog.isShowing()){
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    /**
     * Builds a GET request for the chef's JSON. Its success listener copies fields, starts the
     * image load and updates every detail view. Its error listener hides the spinner and shows a
     * toast.
     */
    private JsonObjectRequest createChefJsonObjectRequest(String chefUrl) {

        JsonObjectRequest chefJsonObjectRequest = new JsonObjectRequest(
                chefUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("JSONObjectRequest", response.toString());

                        try {

                            // getDouble and getInt throw JSONException on a value that is not
                            // numeric. That jumps to the catch below and skips all the view
                            // updates.
                            if(!response.isNull("averageRating"))
                            {
                                chefAverageRating = response.getDouble("averageRating");
                            }

                            if(!response.isNull("numberOfRatings"))
                            {
                                chefNumberOfRatings = response.getInt("numberOfRatings");
                            }

                            if(!response.isNull("totalMealsServed"))
                            {
                                chefTotalMealsServed = response.getInt("totalMealsServed");
                            }

                            // getString throws if the description key is absent, which skips every
                            // later step. A JSON null reads as the text null, so it leaves the
                            // description unset.
                            if(!"null".equals(response.getString("description"))){
                             chefDescriptionText = response.getString("description");
                            }

                            // A missing featuredChefImage or density key leaves the URL null. Glide
                            // then reports a failure, which hides the spinner, and the view updates
                            // that follow still run.
                            JSONObject featuredChefImage = response.optJSONObject("featuredChefImage");
                            chefImageUrl = featuredChefImage != null ? featuredChefImage.optString(getScreenDensity(), null) : null;

                            try {


                                // Glide runs inside its own try, so an exception while starting
                                // the load is only printed and the text views are still filled.
                                Glide
                                        .with(ChefActivity.this)
                                        .load(chefImageUrl)
                                        .listener(new RequestListener<String, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                                                progressBar.setVisibility(View.GONE);
                                                // Returning false lets Glide carry on with its
                                                // normal handling of the target after the spinner is
                                                // hidden.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                                progressBar.setVisibility(View.GONE);
                                                return false;
                                            }
                                        })
                                        .fitCenter()
                                        .into(chefImage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // The name and title shown come from the intent, not from the
                            // response.
                            chefName.setText(chefNameText);
                            if (chefTitleText != null) {
                                chefTitle.setVisibility(View.VISIBLE);
                                chefTitle.setText(chefTitleText);
                            }else{
                                chefTitle.setVisibility(View.GONE);
                            }
                            chefDescription.setText(chefDescriptionText);


                            // The rating row needs more than 50 ratings and an average above 1.
                            // For example, 51 ratings at 4.2 shows "(51 reviews)", but 50 ratings
                            // at 4.8 hides the row.
                            if(chefNumberOfRatings > 50  &&  chefAverageRating > 1){
                                chefRatingInfo.setVisibility(View.VISIBLE);
                                chefRating.setRating((float) chefAverageRating);
                                numberOfRatings.setText("(" + String.valueOf(chefNumberOfRatings) + " reviews)");
                            }else{
                                chefRatingInfo.setVisibility(View.GONE);
                            }

                            // For example, 51 shows "51 Meals Served", while 50 or fewer hides the
                            // line.
                            if(chefTotalMealsServed > 50){
                                totalMealsServed.setVisibility(View.VISIBLE);
                                totalMealsServed.setText(String.valueOf(chefTotalMealsServed) + " Meals Served");
                            }else{
                                totalMealsServed.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("JSONObjectRequest", error.toString());
                        // The spinner is hidden here too, because Glide never starts when the
                        // details request fails.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ChefActivity.this, "Could not load the chef's details. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        return chefJsonObjectRequest;
    }

    /**
     * Maps the screen's densityDpi to the key used in the featuredChefImage object. For example,
     * 160 gives mdpi, 240 hdpi and 320 xhdpi. 480, 640 and any density without its own case all
     * give xxhdpi.
     */
    public String getScreenDensity() {
        String density = "";
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "xxhdpi";
                break;
            default:
                density = "xxhdpi";
                break;
        }
        return density;
    }
    /**
     * These overrides call the framework method and pass the same event on to mHelper.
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
        mHelper.onNewIntent(this, intent);
    }
}
