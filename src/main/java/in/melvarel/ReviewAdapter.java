/*
 * Binds each Review to a list row showing the dish image, name, chef, price and stars, and lets
 * the user change a rating. Moving a row's stars opens a dialog where the rating can be adjusted
 * and review text added. Submit stores the row's rating bar, new and old ratings and Review in
 * static fields, then POSTs the rating from a worker thread. The response listeners read those
 * statics: success stores the returned id on the Review, while failure restores the old rating and
 * refreshes ReviewActivity's list. Cancel restores the old rating without any request.
 */
package in.melvarel;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewAdapter extends ArrayAdapter<Review> {

    Context context;
    int layoutResourceId;
    List<Review> reviewList;
    ProgressDialog ratingProgressBar;
    String ratingApiUrl = SplashActivity.serverApiUrl + "rating";
    /**
     * Reset to false before each send and set to true when a success response arrives.
     */
    Boolean ratingSubmitted = false;
    /**
     * Holds the id from the latest success response; if a response lacks "id", the previous value
     * is kept and then written to the review.
     */
    String submittedRatingObjectId = null;
    /**
     * Set whenever a submitted rating is 4 or more, on success or failure alike; nothing in this
     * class clears it.
     */
    public static boolean showPlayStoreRateDialog = false;
    /**
     * These statics pass the latest submission from the Submit thread to the response listeners,
     * so a second Submit before the first reply arrives replaces them.
     */
    static RatingBar currentRatingBar;
    static float currentOldRating, currentRating;
    static Review currentReview;

    public ReviewAdapter(Context context, int layoutResourceId, List<Review> reviewList) {
        super(context, layoutResourceId, reviewList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.reviewList = reviewList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ReviewViewHolder holder = null;
        // The field always refers to the dialog made in the latest getView call, and the Submit
        // handler and response listeners show and dismiss that one.
        ratingProgressBar = new ProgressDialog(context);

        // A new row is inflated and its view lookups are cached in a holder stored as the tag; a
        // recycled row reuses that holder.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.review_list_item, parent, false);

            holder = new ReviewViewHolder();
            holder.dishImage = (ImageView) row.findViewById(R.id.dish_image);
            holder.dishName = (TextView) row.findViewById(R.id.dish_name);
            holder.chefImage = (ImageView) row.findViewById(R.id.chef_image);
            holder.chefName = (TextView) row.findViewById(R.id.chef_name);
            holder.dishPrice = (TextView) row.findViewById(R.id.dish_price);
            holder.dishRating = (RatingBar) row.findViewById(R.id.dish_rating);
            holder.ratingNum = (TextView) row.findViewById(R.id.starNum);

            // In the rating bar's layered drawable, layer 2 is the filled progress and layer 0 the
            // background. Filled stars are tinted amber and empty ones grey, once per inflated
            // view.
            LayerDrawable stars = (LayerDrawable) holder.dishRating.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#ffb42a"), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP);
            row.setTag(holder);

        } else {
            holder = (ReviewViewHolder) row.getTag();
        }

        final Review review;
        review = reviewList.get(position);
        // The pattern always gives two decimals, so 120 prints as "120.00" and 0.5 as "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        Glide.with(getContext()).load(review.getDishImageUrl()).into(holder.dishImage);
        holder.dishName.setText(review.getDishName());
        final ReviewViewHolder finalHolder = holder;
        if (review.isChef) {
            holder.chefName.setText("By Chef " + review.getChefName());
        } else {
            holder.chefName.setText("By " + review.getChefName());
        }
        holder.dishPrice.setText(context.getResources().getString(R.string.Rs) + " " + (df.format(review.getDishPrice())));
        // The int cast truncates, so a 3.7 rating shows three stars and "(3/5)".
        holder.dishRating.setRating((int)review.getRating());
        holder.ratingNum.setText("(" + (int)review.getRating() + "/5)");
        // The listener is replaced on each bind so that a recycled row acts on its current review.
        // The setRating call above passes fromUser false, so it opens no dialog.
        holder.dishRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only touches by the user open the dialog; setRating calls during binding, on
                // Cancel or in the response listeners do not.
                if (fromUser) {
                    // This is the same object as review, not a copy, so the change below alters
                    // the list item at once.
                    final Review newReview = review;
                    // Captured before the change, so Cancel and a failed request can put it back.
                    final float oldRating = (float) review.getRating();
                    newReview.setRating(rating);
                    View customReviewBox = LayoutInflater.from(context).inflate(R.layout.customized_review_box, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    alertDialogBuilder.setView(customReviewBox);

                    TextView boxDishName = (TextView) customReviewBox.findViewById(R.id.dish_name);
                    TextView boxChefName = (TextView) customReviewBox.findViewById(R.id.chef_name);
                    final EditText reviewTextArea = (EditText) customReviewBox.findViewById(R.id.review_text_area);
                    final RatingBar boxRatingBar = (RatingBar) customReviewBox.findViewById(R.id.rating_bar);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        LayerDrawable stars = (LayerDrawable) boxRatingBar.getProgressDrawable();
                        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffb42a"), PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(0).setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP);
                    }

                    boxDishName.setText(review.getDishName());
                    boxChefName.setText((review.isChef ? "By Chef " : "By ") + review.getChefName());
                    boxRatingBar.setRating(rating);

                    // Not cancelable, so the dialog closes only through Submit or Cancel and the
                    // row's stars are always either sent or reverted.
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("Submit",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The user may move the dialog's own stars after it
                                            // opens, so their value replaces the one from the row.
                                            newReview.setRating(boxRatingBar.getRating());

                                            // Empty text leaves any earlier review text on the
                                            // Review unchanged, and that text is sent again.
                                            if (!reviewTextArea.getText().toString().isEmpty()) {
                                                newReview.setReview(reviewTextArea.getText().toString());
                                            }

                                            ratingProgressBar.setCancelable(false);
                                            ratingProgressBar.setIndeterminate(true);
                                            ratingProgressBar.setMessage("Submitting your rating...");
                                            ratingProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            ratingProgressBar.show();
                                            ratingSubmitted = false;
                                            new Thread(new Runnable() {
                                                public void run() {
                                                            // These statics are set on the worker thread before
                                                            // the request is queued, so the listeners see this
                                                            // submission's values.
                                                            currentRatingBar = finalHolder.dishRating;
                                                            currentRating = (float) newReview.getRating();
                                                            currentOldRating = oldRating;
                                                            currentReview = review;
                                                            sendRatingToBackend(newReview);
                                                }
                                            }).start();
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The stars shown and the review go back to the old value;
                                            // since this isn't from the user, the dialog doesn't reopen.
                                            finalHolder.dishRating.setRating(oldRating);
                                            newReview.setRating(oldRating);
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        return row;
    }

    /**
     * Builds the POST body. A review that already has an id is sent by that id alone. A new one
     * instead carries dish, chef, order and customer references, each shaped as {"class": ...,
     * "id": ...}. The rating is always included and the review text only when it is non-null; for
     * example {"id":"r1","rating":4.0}.
     */
    public void sendRatingToBackend(Review review) {
        ///Send rating to backend
        JSONObject reviewJson = new JSONObject();
        try {
            if (review.getObjectId() != null) {
                reviewJson.put("id", review.getObjectId());
            } else {
                JSONObject dish = new JSONObject();
                dish.put("class", "in.melvarel.Dish");
                dish.put("id", review.getDishObjectId());
                reviewJson.put("dish", dish);
                JSONObject chef = new JSONObject();
                chef.put("class", "in.melvarel.Chef");
                chef.put("id", review.getChefObjectId());
                reviewJson.put("chef", chef);
                JSONObject order = new JSONObject();
                order.put("class", "in.melvarel.Order");
                order.put("id", review.getOrderObjectId());
                reviewJson.put("order", order);
                JSONObject customer = new JSONObject();
                customer.put("class", "in.melvarel.User");
                customer.put("id", review.getCustomerObjectId());
                reviewJson.put("customer", customer);
            }
            reviewJson.put("rating", review.getRating());
            if (review.getReview() != null) {
                reviewJson.put("review", review.getReview());
            }
            Log.d("review json", reviewJson.toString());
            DBHelper db = new DBHelper(context.getApplicationContext());
            db.getCurrentLoggedInUser();
            db.closeDB();
            // Get a RequestQueue
            VolleySingleton volleyInstance = VolleySingleton.getInstance(context.getApplicationContext(), context);
            volleyInstance.addToRequestQueue(createPostJsonObjectRequest(ratingApiUrl, reviewJson, review.getRating()));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The rating argument is kept only to decide, in either listener, whether
     * showPlayStoreRateDialog is set.
     */
    private JsonObjectRequest createPostJsonObjectRequest(String serverApiUrl, JSONObject jsonObject, final double rating) {
        // Request a json object response from the provided URL.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, serverApiUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());
                        try {
                            submittedRatingObjectId = response.getString("id");
                        } catch (JSONException e) {
                        }
                        ratingSubmitted = true;
                        // Updates the stars of the row stored at Submit; since this call is not
                        // from the user, it reopens no dialog.
                        currentRatingBar.setRating(currentRating);
                        currentReview.setObjectId(submittedRatingObjectId);
                        ((ReviewActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Rating submitted", Toast.LENGTH_SHORT).show();
                                // The threshold is 4, so a 3.5 rating does not set the flag and
                                // 4.0 does.
                                if(rating>=4){
                                    showPlayStoreRateDialog = true;
                                }
                            }
                        });

                        ratingProgressBar.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String json = null;
                NetworkResponse response = error.networkResponse;
                try {
                    // Errors such as timeouts carry no network response
                    if (response != null) {
                        // The error body is decoded as UTF-8 only for the log line.
                        json = new String(response.data, "UTF8");
                    }
                    Log.d("JSONObjectRequest", "Error: " + json);
                    // Both the row's stars and the Review fall back to the rating from before the
                    // dialog opened.
                    currentRatingBar.setRating(currentOldRating);
                    currentReview.setRating(currentOldRating);
                    ((ReviewActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Technical error while submitting your rating", Toast.LENGTH_SHORT).show();
                            if(rating>=4){
                                showPlayStoreRateDialog = true;
                            }
                        }
                    });

                    ratingProgressBar.dismiss();
                    ((ReviewActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Redraws all rows so that the restored rating also shows on a rebound
                            // row.
                            ReviewActivity.refreshList();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        );
        // Zero retries means each Submit posts the rating at most once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonRequest;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private LayerDrawable getProgressDrawable(RatingBar ratingBar) {
        LayerDrawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = (LayerDrawable) ratingBar.getProgressDrawable();
        } else {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Holds one row's views so that a recycled row skips its findViewById calls.
     */
    static class ReviewViewHolder {
        ImageView dishImage;
        TextView dishName;
        ImageView chefImage;
        TextView chefName;
        TextView dishPrice;
        RatingBar dishRating;
        TextView ratingNum;
    }
}
