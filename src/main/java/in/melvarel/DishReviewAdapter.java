/*
 * Feeds a list of DishReview objects to an Android list view, one row per review. For a new row,
 * getView inflates the dish_rating_list_item layout and caches its rating bar and three text views
 * in a holder stored as the row's tag. Recycled rows reuse that holder, so findViewById runs only
 * once per row view. It then copies the review at the requested position into those views.
 */
package in.melvarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

public class DishReviewAdapter extends ArrayAdapter<DishReview> {
    Context context;
    int layoutResourceId;

    /**
     * This is the same list passed to the superclass, and both getCount and getView read this
     * field.
     */
    List<DishReview> reviewList;

    @Override
    public int getCount() {
        // Reports 0 for a null list, so the list view shows no rows instead of calling size() on
        // null.
        return reviewList != null ? reviewList.size() : 0;
    }

    public DishReviewAdapter(Context context, int layoutResourceID, List<DishReview> reviewList) {
        super(context, layoutResourceID, reviewList);
        this.context = context;
        this.layoutResourceId = layoutResourceID;
        this.reviewList = reviewList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DishReviewViewHolder viewHolder = null;

        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Passing parent with attachToRoot false lets the parent supply layout params, while
            // the list view itself adds the row.
            row = inflater.inflate(R.layout.dish_rating_list_item, parent, false);
            viewHolder = new DishReviewViewHolder();
            viewHolder.dishRating = (RatingBar)row.findViewById(R.id.dish_profile_rating);
            viewHolder.dishReview = (TextView) row.findViewById(R.id.dish_profile_review);
            viewHolder.dishReviewUser = (TextView) row.findViewById(R.id.dish_profile_rating_user);
            viewHolder.reviewDate = (TextView) row.findViewById(R.id.dish_profile_review_date);

            row.setTag(viewHolder);
        } else {
            // A recycled row always carries the DishReviewViewHolder set above. Putting any other tag
            // on these rows breaks this cast.
            viewHolder = (DishReviewViewHolder) row.getTag();
        }

        DishReview dishRating = reviewList.get(position);

        viewHolder.dishRating.setRating(dishRating.getRating());
        viewHolder.dishReview.setText(dishRating.getReviewText());
        viewHolder.dishReviewUser.setText(dishRating.getCustomerName());
        viewHolder.reviewDate.setText(dishRating.getReviewDate());

        return row;
    }
    static class DishReviewViewHolder
    {
        RatingBar dishRating;
        TextView dishReview;
        TextView dishReviewUser;
        TextView reviewDate;
    }
}
