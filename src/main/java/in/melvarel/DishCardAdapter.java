/*
 * Binds each dish in a menu list to a card row showing its image, chef, prices, tags and cart
 * quantity, and wires the row's controls to the shared Cart singleton, the local DBHelper store
 * and Volley requests to the server. getView inflates or reuses a row through a
 * DishCardViewHolder, resets every view that varies per dish, then attaches listeners whose clicks
 * change the cart, favourites or demand requests. Cart changes follow a single-mode rule: the cart
 * holds dishes from one period of day at a time, and a mismatch opens a dialog that can clear the
 * cart. After each cart change the host activity's bottom cart is refreshed and
 * notifyDataSetChanged makes every visible row re-read its quantity from the cart. Global values
 * on SplashActivity and MainActivity, such as the order date, hub id and orderable categories,
 * decide which controls a row shows.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * getCount and getView read dishCardItemList rather than ArrayAdapter's own list, so setList can
 * swap the rendered data. The host context must be MainActivity or SidesMenuActivity, because
 * clicks and dialogs cast any context that is not MainActivity to SidesMenuActivity.
 */
public class DishCardAdapter extends ArrayAdapter<Dish> {
    /**
     * Host activity, used to start activities, show toasts and dialogs, and reach updateBottomCart
     * and onPrepareOptionsMenu through a cast.
     */
    Context context;
    int layoutResourceId;
    /**
     * List that is actually rendered; a null list makes getCount report 0 instead of throwing.
     */
    List<Dish> dishCardItemList;
    ArrayList<String> selectedID = new ArrayList<>();
    String todayDate;
    Class act;

    /**
     * Keeps its own reference to dishes as well as handing it to ArrayAdapter. The layout id is
     * stored, but getView always inflates R.layout.dish_list_item_card.
     */
    public DishCardAdapter(Context context, int layoutResourceId, List<Dish> dishes, String todayDate) {
        super(context, layoutResourceId, dishes);
        this.context = context;
        this.dishCardItemList = dishes;
        this.layoutResourceId = layoutResourceId;
        this.todayDate = todayDate;
    }

    /**
     * Reads the count from the field so it follows setList; a null list gives an empty ListView.
     */
    @Override
    public int getCount() {
        if (dishCardItemList != null) {
            return dishCardItemList.size();
        }
        return 0;
    }

    /**
     * Binds one card. A row is inflated only when no recycled row with a holder exists, and each
     * text and visibility that differs between dishes is set on every path, so a reused row never
     * shows the previous dish's state. Listeners are reattached on each bind and capture this
     * call's card and position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final DishCardViewHolder holder;


        // Rows without a tag come from the blank placeholder branch at the end of this method, so
        // they are inflated afresh instead of being cast.
        if (row == null || row.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.dish_list_item_card, parent, false);

            holder = new DishCardViewHolder();

            holder.dishId = (TextView) row.findViewById(R.id.dishId);
            holder.isFav = (ImageView) row.findViewById(R.id.dish_fav);
            holder.dishImage = (ImageView) row.findViewById(R.id.dish_image);
            holder.dishOverlay = (LinearLayout) row.findViewById(R.id.dish_overlay);
            holder.quantityOverlay = (LinearLayout) row.findViewById(R.id.quantity_overlay);
            holder.availableStock = (TextView) row.findViewById(R.id.available_stock);
            holder.dishDescription = (TextView) row.findViewById(R.id.dish_description);
            holder.dishPortion = (TextView) row.findViewById(R.id.dish_portion);
            holder.dishName = (TextView) row.findViewById(R.id.dish_name);
            holder.chefName = (TextView) row.findViewById(R.id.chef_name);
            holder.chefImage = (ImageView) row.findViewById(R.id.chef_image);
            holder.dishTags = (TextView) row.findViewById(R.id.dish_tags);
            holder.dishPrice = (TextView) row.findViewById(R.id.dish_price);
            holder.dishOverridePrice = (TextView) row.findViewById(R.id.dish_override_price);
            holder.quantityMinus = (TextView) row.findViewById(R.id.quantity_decrease);
            holder.quantityPlus = (TextView) row.findViewById(R.id.quantity_increase);
            holder.quantity = (TextView) row.findViewById(R.id.quantity);
            holder.quantityText = (TextView) row.findViewById(R.id.quantity_text);
            holder.stealMeal = (ImageView) row.findViewById(R.id.steal_meal_tag);
            holder.spicy = (ImageView) row.findViewById(R.id.dish_spicy);
            holder.vegNonVegView = (ImageView) row.findViewById(R.id.vnvImg);
            holder.chefRating = (RatingBar) row.findViewById(R.id.chef_card_rating);
            holder.chefNumberOfRating = (TextView) row.findViewById(R.id.number_of_chef_ratings);
            holder.chefTitle = (TextView) row.findViewById(R.id.chef_title);
            holder.superTag = (TextView) row.findViewById(R.id.super_tag);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBarForImageLoading);
            holder.iWantThisButton = (TextView) row.findViewById(R.id.iWantThisButton);

            // Storing the holder as the tag lets later binds skip every findViewById call.
            row.setTag(holder);
        } else holder = (DishCardViewHolder) row.getTag();

        // Positions past the current list get an empty placeholder view instead of a card.
        if (dishCardItemList.size() > position) {
            // Cart is a singleton shared with the rest of the app; this row reads quantities and
            // the current mode from it.
            final Cart cart = Cart.getInstance();
            final Dish card = dishCardItemList.get(position);

            //Load STEAL image.

            holder.stealMeal.setImageResource(R.drawable.steal_meal);
            Log.d("stealMealLink",SplashActivity.stealMealLink);
            // The remote steal image is used only when the link contains ".png". Glide falls back
            // to the bundled drawable on a load error, and an exception thrown while starting the
            // load also restores it.
            if(SplashActivity.stealMealLink.contains(".png")) {
                Log.d("new","stealMeal");
                try {
                    Glide.with(getContext()).load(SplashActivity.stealMealLink).error(R.drawable.steal_meal).into(holder.stealMeal);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.stealMeal.setImageResource(R.drawable.steal_meal);
                }
            }
            else{
                Log.d("old","stealMeal");
                holder.stealMeal.setImageResource(R.drawable.steal_meal);
            }

            //ENABLING AND HIDING ASPECTS OF ADD TO CART.
            if(card.getHideChefDetails()){
                // Each hide flag sets visibility in both branches, because a recycled row may
                // carry the previous dish's state.
                holder.chefRating.setVisibility(View.GONE);
                holder.chefNumberOfRating.setVisibility(View.GONE);
                holder.chefTitle.setVisibility(View.GONE);
                holder.chefImage.setVisibility(View.GONE);
                holder.chefName.setVisibility(View.GONE);
            }
            else {
                holder.chefRating.setVisibility(View.VISIBLE);
                holder.chefNumberOfRating.setVisibility(View.VISIBLE);
                holder.chefTitle.setVisibility(View.VISIBLE);
                holder.chefImage.setVisibility(View.VISIBLE);
                holder.chefName.setVisibility(View.VISIBLE);
            }
            if(card.getHideMinusButton()){
                holder.quantityMinus.setVisibility(View.GONE);
            }
            else {
                holder.quantityMinus.setVisibility(View.VISIBLE);
            }
            if(card.getHidePrice()){
                // Hide-price removes both prices here. The discount branch further down applies
                // the flag to the override price again, after it has set that price's visibility.
                holder.dishOverridePrice.setVisibility(View.GONE);
                holder.dishPrice.setVisibility(View.GONE);
            }
            else {
                holder.dishOverridePrice.setVisibility(View.VISIBLE);
                holder.dishPrice.setVisibility(View.VISIBLE);
            }
            if(card.getHideVegNonveg()){
                holder.vegNonVegView.setVisibility(View.GONE);
            }
            else {
                holder.vegNonVegView.setVisibility(View.VISIBLE);
            }
            if(card.getAllowMultipleItemsInCart()){

            }

            // Hidden first, then shown again below only when the dish has a usable super tag.
            holder.superTag.setVisibility(View.GONE);

            Log.d("SPicy",String.valueOf(card.getSpicy()));

            // Any positive spicy level shows the icon; zero or negative hides it.
            if (card.getSpicy() > 0) {
                holder.spicy.setVisibility(View.VISIBLE);
            } else {
                holder.spicy.setVisibility(View.GONE);
            }

            // The literal string "null" counts as absent, the same as null or empty.
            if (card.getSuperTag() != null && !card.getSuperTag().equalsIgnoreCase("null") && !card.getSuperTag().isEmpty()) {
                holder.superTag.setText(card.getSuperTag());

                try {
                    holder.superTag.setVisibility(View.VISIBLE);

                    if (card.getSuperTagBackgroundColor() != null && !card.getSuperTagBackgroundColor().equalsIgnoreCase("null") && !card.getSuperTagBackgroundColor().isEmpty()) {
                        Log.d("text",card.getSuperTag());
                        Log.d("color",card.getSuperTagBackgroundColor());
                        // Color.parseColor throws IllegalArgumentException for an unparseable
                        // value such as "red!"; the catch then applies a fixed fallback background
                        // while the tag stays visible.
                        holder.superTag.setBackgroundColor(Color.parseColor(card.getSuperTagBackgroundColor()));
                    } else {
                        holder.superTag.setBackgroundColor(Color.parseColor("#007f00"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.superTag.setBackgroundColor(Color.parseColor("#111111"));
                }
            } else {
                holder.superTag.setVisibility(View.GONE);
            }

            // The heart is set from the card's flag on every bind so a recycled row shows the
            // right state.
            if (card.getIsFav()) {
                holder.isFav.setImageResource(R.drawable.ic_heart_filled);
            } else {
                holder.isFav.setImageResource(R.drawable.ic_heart_unfilled);
            }

            // Final copy for the anonymous listeners; it refers to the same holder object as
            // holder.
            final DishCardViewHolder finalHolder = holder;


            // Only a logged-in user can toggle. updateDishInDb writes the local DB and the
            // analytics event first, then the icon swaps and the server call is queued. The server
            // result is only logged, so the local flag stays toggled whatever the response. The DB
            // opened for the login check is closed on both paths.
            holder.isFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBHelper db = new DBHelper(context.getApplicationContext());
                    if (db.getCurrentLoggedInUser() != null) {
                        User user = db.getCurrentLoggedInUser();
                        String userId = user.getObjectId();
                        if (card.getIsFav()) {
                            updateDishInDb(card, false);
                            finalHolder.isFav.setImageResource(R.drawable.ic_heart_unfilled);
                            uploadFavouritismToBackend(card.getObjectId(), userId, false);
                            card.setIsFav(false);
                        } else {
                            updateDishInDb(card, true);
                            finalHolder.isFav.setImageResource(R.drawable.ic_heart_filled);
                            uploadFavouritismToBackend(card.getObjectId(), userId, true);
                            card.setIsFav(true);
                        }
                    } else {
                        Toast.makeText(context, "You need to be logged in to mark a dish as favourite!", Toast.LENGTH_SHORT).show();
                    }
                    db.closeDB();
                }
            });

            // Hidden field holding the dish's objectId for this row.
            holder.dishId.setText(card.getObjectId());

            // Reset to "0" and hidden before reading the cart, so a recycled row never keeps
            // another dish's count or overlay. The count is looked up in two steps: getDishesWithID
            // maps the objectId to a key, and getDishes maps that key to a quantity. It is shown
            // only when the cart mode matches this card's period of day. Any exception from the
            // lookup, such as a dish that is not in the cart, is treated as quantity 0 and hides
            // the overlay. One item shows "ITEM IN BAG"; two or more show "ITEMS IN BAG".
            holder.quantity.setText("0");
            holder.quantityOverlay.setVisibility(View.GONE);
            try {
                // For example, with mode "lunch", a lunch card whose key maps to quantity 2 shows
                // "2" and "ITEMS IN BAG"; the same dish while the mode is "dinner" keeps "0" and
                // the overlay hidden.
                if (cart.getDishes().get(cart.getDishesWithID().get(card.getObjectId())) > 0 && cart.getMode().equalsIgnoreCase(card.getPeriodOfDay())) {
                    if (cart.getDishes().get(cart.getDishesWithID().get(card.getObjectId())) > 1 && cart.getMode().equalsIgnoreCase(card.getPeriodOfDay())) {
                        holder.quantityText.setText("ITEMS IN BAG");
                    } else {
                        holder.quantityText.setText("ITEM IN BAG");
                    }
                    holder.quantity.setText(String.valueOf(cart.getDishes().get(cart.getDishesWithID().get(card.getObjectId()))));
                    holder.quantityOverlay.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                holder.quantity.setText("0");
                holder.quantityOverlay.setVisibility(View.GONE);
            }

            //LOAD VEG TYPE IMAGE
            if (card.getIsVeg()) {
                // Only the icon is chosen here; its visibility comes from the hide flag above.
                holder.vegNonVegView.setImageResource(R.drawable.ic_veg);
            } else {
                holder.vegNonVegView.setImageResource(R.drawable.ic_nv);
            }
            //LOAD IMAGE FOR DISH
            try {
                // The progress bar is hidden when the load finishes either way. Returning false
                // from both callbacks lets Glide still place the image, or apply its own failure
                // handling, on dishImage.
                Glide.with(getContext())
                        .load(card.getImageUrl())
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                finalHolder.progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                finalHolder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.dishImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.dishName.setText(card.getName());

            // The dish overlay is always hidden. Description and portion are hidden here and
            // reappear below only when their text is non-empty.
            holder.dishOverlay.setVisibility(View.GONE);
            holder.dishDescription.setVisibility(View.GONE);
            holder.dishPortion.setVisibility(View.GONE);

            holder.dishImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped position is stored in MainActivity.menuIndex before the profile
                    // opens; the quantity overlay opens the same profile without storing it.
                    Log.d("menuIndex",String.valueOf(position));
                    MainActivity.menuIndex = position;
                    showDishProfileActivity(card);
                }
            });
            holder.quantityOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDishProfileActivity(card);
                }
            });

            // Null and empty both leave the view hidden; when shown, the text size is fixed at 14
            // dip.
            if (card.getDescription() != null&&!card.getDescription().isEmpty()) {
                holder.dishDescription.setVisibility(View.VISIBLE);
                holder.dishDescription.setText(card.getDescription());
                holder.dishDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            }

            if (card.getPortion() != null&&!card.getPortion().isEmpty()) {
                holder.dishPortion.setVisibility(View.VISIBLE);
                holder.dishPortion.setText(card.getPortion());
                holder.dishPortion.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            }

            // The "Chef " prefix is added only when the card marks the person as a chef, and the
            // chef screen receives the same prefixed form.
            if(card.getChefIsChef())
                holder.chefName.setText("Chef " + card.getChefName());
            else
                holder.chefName.setText(card.getChefName());

            try {
                Glide.with(getContext())
                        .load(card.getChefFeaturedImageUrl())
                        .into(holder.chefImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.chefImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens ChefActivity with the display name, title and chef id, started from
                    // whichever host activity holds the list.
                    Intent intent = new Intent(context, ChefActivity.class);
                    if (card.getChefIsChef())
                        intent.putExtra("chefName", "Chef " + card.getChefName());
                    else
                        intent.putExtra("chefName", card.getChefName());
                    intent.putExtra("chefTitle", card.getChefTitle());
                    intent.putExtra("chefId", card.getChefId());
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).startActivity(intent);
                    } else {
                        ((SidesMenuActivity) context).startActivity(intent);
                    }
                }
            });

            // Joins tags with ", " and no trailing separator: ["Rice", "Curry"] gives "Rice,
            // Curry", and an empty list gives "". getTagString builds the same string for the
            // profile screen.
            String tagString = "";
            for (int i = 0; i < card.getTags().size(); i++) {
                tagString += card.getTags().get(i);
                if (i != card.getTags().size() - 1)
                    tagString += ", ";
            }
            holder.dishTags.setText(tagString);

            try {
                // The count is shown in parentheses, so 12 becomes "(12)".
                holder.chefNumberOfRating.setText("(" + String.valueOf(card.getChefNumberOfRatings()) + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The average rating is cast to float because RatingBar takes a float.
            holder.chefRating.setRating((float) card.getChefAverageRating());
            Log.d("CHEF", card.getChefName() + " "+String.valueOf((float) card.getChefAverageRating()));
            // A null title hides the view. A non-null title relies on the earlier chef-details
            // toggle for its visibility.
            if(card.getChefTitle()!=null){
                holder.chefTitle.setText(card.getChefTitle());
            }
            else{
                holder.chefTitle.setVisibility(View.GONE);
            }

            // Equal prices mean no discount: the steal tag and override price are hidden and the
            // price shows plain in black. Otherwise the original price is greyed and struck
            // through, and the override price is shown as the price unless the menu hides prices.
            // Prices are truncated by the int cast; for example, 149.9 displays as "Rs. 149".
            if (card.getPrice() == card.getOverridePrice()) {
                holder.stealMeal.setVisibility(View.GONE);
                holder.dishOverridePrice.setVisibility(View.GONE);
                holder.dishPrice.setTextColor(Color.BLACK);
                holder.dishPrice.setBackgroundResource(R.drawable.undo_strike_line);
                holder.dishPrice.setText("Rs. " + String.valueOf((int) card.getPrice()));
            } else {
                holder.stealMeal.setVisibility(View.VISIBLE);
                holder.dishPrice.setText("Rs. " + String.valueOf((int) card.getPrice()));
                holder.dishPrice.setTextColor(Color.LTGRAY);
                holder.dishPrice.setBackgroundResource(R.drawable.strike_through_line);

                // When the override price is shown, it still obeys the hide-price flag.
                holder.dishOverridePrice.setVisibility(card.getHidePrice() ? View.GONE : View.VISIBLE);
                holder.dishOverridePrice.setTextColor(Color.BLACK);
                holder.dishOverridePrice.setText("Rs. " + String.valueOf((int) card.getOverridePrice()));
            }
            // Quantity controls are reset here before the availability checks below, which may
            // hide them again.
            holder.quantityMinus.setVisibility(card.getHideMinusButton() ? View.GONE : View.VISIBLE);
            holder.quantityPlus.setVisibility(View.VISIBLE);
            holder.quantity.setVisibility(View.VISIBLE);
                    MainActivity.getCurrentMinuteOfDay();
                        // Any NullPointerException in this block, for instance from a null order
                        // date, period of day or category list, is caught below and opens the
                        // connection dialog that sends the user back to location selection.
                        try {
                            Log.d("todaysDate", SplashActivity.todaysDate);
                            Log.d("orderDate", MainActivity.orderDate);
                            Log.d("pod", card.getPeriodOfDay());
                            Log.d("categorySize", String.valueOf(MainActivity.categoriesOrderable.size()));
                            // When the order date is today and this period of day is not
                            // orderable, every quantity control and the I-want-this button are
                            // hidden. No cart listeners are attached in that case, so the row
                            // cannot change the cart.
                            if(SplashActivity.todaysDate.equalsIgnoreCase(MainActivity.orderDate)&&!MainActivity.categoriesOrderable.contains(card.getPeriodOfDay())) {
                                    holder.availableStock.setVisibility(View.GONE);
                                    holder.iWantThisButton.setVisibility(View.GONE);
                                    holder.quantityMinus.setVisibility(View.GONE);
                                    holder.quantityPlus.setVisibility(View.GONE);
                                    holder.quantity.setVisibility(View.GONE);
                            }else{
                                // With stock left, the "N left" text is written but kept hidden
                                // and the plus button shows. With none, "Sold Out" and the
                                // I-want-this button replace both quantity buttons. Listeners are
                                // attached in both cases.
                                if (card.getAvailableQuantity() > 0) {
                                    holder.availableStock.setText(String.valueOf(card.getAvailableQuantity())+ " left");
                                    holder.availableStock.setVisibility(View.GONE);
                                    holder.iWantThisButton.setVisibility(View.GONE);
                                    holder.quantityMinus.setVisibility(card.getHideMinusButton() ? View.GONE : View.VISIBLE);
                                    holder.quantityPlus.setVisibility(View.VISIBLE);
                                } else {
                                    holder.availableStock.setText("Sold Out");
                                    holder.availableStock.setVisibility(View.VISIBLE);
                                    holder.iWantThisButton.setVisibility(View.VISIBLE);
                                    holder.quantityMinus.setVisibility(View.GONE);
                                    holder.quantityPlus.setVisibility(View.GONE);
                                }
                                // One demand request per dish: the objectId key is committed as
                                // true before the request is queued, so later taps only show a
                                // toast whatever the request's outcome.
                                holder.iWantThisButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Context safeContext = context.getApplicationContext();
                                        // Private preferences file named "iWantThisPreference",
                                        // keyed by dish objectId; the flag persists across
                                        // restarts.
                                        final SharedPreferences iWantThisPrefernce = safeContext.getSharedPreferences("iWantThisPreference",Context.MODE_PRIVATE);
                                        if(!iWantThisPrefernce.contains(card.getObjectId())){
                                            Log.d("clicked","i want this");
                                            SharedPreferences.Editor iWantThisEditor = iWantThisPrefernce.edit();
                                            iWantThisEditor.putBoolean(card.getObjectId(),true);
                                            iWantThisEditor.commit();
                                            // call demand increase api here.
                                            callDemandIncreaseAPI(SplashActivity.hubId, card.getObjectId(),card.getPeriodOfDay());
                                        }
                                        else{
                                            Toast.makeText(context, "You've already sent an request!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // Sends REMOVED_FROM_CART through MoEHelper with the displayed
                                // count minus one before any check, so it fires even when the
                                // count is 0 or the mode dialog blocks the change. The user's
                                // email is added only when someone is logged in.
                                holder.quantityMinus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Cart.getInstance();
                                        DBHelper db = new DBHelper(getContext().getApplicationContext());
                                        User user = db.getCurrentLoggedInUser();
                                        db.closeDB();
                                        String username = null;
                                        if (user != null) {
                                            username = user.getEmail();
                                            PayloadBuilder attr = new PayloadBuilder();
                                            attr.putAttrString("dishName", card.getName())
                                                    .putAttrInt("dishQuantity", Integer.valueOf(finalHolder.quantity.getText().toString()) - 1)
                                                    .putAttrString("userName",username);
                                            MoEHelper.getInstance(DishCardAdapter.this.context).trackEvent("REMOVED_FROM_CART",attr.build());
                                        }
                                        else{
                                            PayloadBuilder attr = new PayloadBuilder();
                                            attr.putAttrString("dishName", card.getName())
                                                    .putAttrInt("dishQuantity", Integer.valueOf(finalHolder.quantity.getText().toString()) - 1);
                                            MoEHelper.getInstance(DishCardAdapter.this.context).trackEvent("REMOVED_FROM_CART",attr.build());
                                        }

                                        // The displayed text is the working quantity. getView set
                                        // it from the cart, so it reads "0" for a dish that is not
                                        // in the cart under this mode.
                                        int currentQuantity = Integer.valueOf(finalHolder.quantity.getText().toString());
                                        if (currentQuantity > 0) {
                                            int quantity = currentQuantity - 1;
                                            Cart cart = Cart.getInstance();
                                            // An empty cart resets the mode so the first change
                                            // adopts this card's period of day. Example: empty
                                            // cart and card period "dinner" sets the mode to
                                            // "dinner" and the change goes through; a cart holding
                                            // "lunch" items with a "dinner" card opens the dialog
                                            // and changes nothing.
                                            if (cart.getQuantity() == 0) {
                                                cart.setMode("");
                                            }
                                            if (cart.getMode() == null || cart.getMode().equalsIgnoreCase(""))
                                                cart.setMode(card.getPeriodOfDay());
                                            if (cart.getMode() != null && !cart.getMode().equals("") && !cart.getMode().equalsIgnoreCase(card.getPeriodOfDay())) {
                                                showSingleModeAlertDialog(position, finalHolder, card, context, "Your cart contains items from a different menu. Adding items from the current menu will remove the existing items. Do you want to clear your cart?", false);
                                            } else {
                                                finalHolder.quantity.setText(String.valueOf(quantity));

                                                // addToCart receives the stored dish for this
                                                // objectId, order date, hub and period, along with
                                                // the new quantity, which may be 0.
                                                DBHelper dbHelper = new DBHelper(context);
                                                cart.addToCart((dbHelper.getDishByObjectIdAndDateAndHubAndPod(card.getObjectId(), MainActivity.orderDate, SplashActivity.hubId, card.getPeriodOfDay())), card.getObjectId(), quantity, position);
                                                dbHelper.closeDB();
                                            }
                                        }
                                                            // When the displayed count was 1 the minus button
                                                            // turns grey. This runs even when the mode dialog
                                                            // was shown instead, and the plus handler restores
                                                            // the selected style.
                                                            if(currentQuantity==1){
                                                finalHolder.quantityMinus.setBackgroundResource(R.drawable.rounded_grey);
                                    }
                                        // Refreshes the options menu with MainActivity.savedMenu
                                        // and then the bottom cart on the host activity.
                                        if (context instanceof MainActivity) {
                                            ((MainActivity) DishCardAdapter.this.context).onPrepareOptionsMenu(MainActivity.savedMenu);
                                            ((MainActivity) DishCardAdapter.this.context).updateBottomCart();
                                        } else {
                                            ((SidesMenuActivity) DishCardAdapter.this.context).onPrepareOptionsMenu(MainActivity.savedMenu);
                                            ((SidesMenuActivity) DishCardAdapter.this.context).updateBottomCart();
                                        }
                                        // Ends in notifyDataSetChanged, so every visible row
                                        // re-reads its count from the cart.
                                        updateQuantityOverlay(position, finalHolder, card);
                                    }
                                });

                                // Sends ADDED_TO_CART with the displayed count plus one before the
                                // limit check, so it fires even when a limit dialog shows instead.
                                holder.quantityPlus.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Cart.getInstance();
                                        DBHelper userDb = new DBHelper(getContext().getApplicationContext());
                                        User user = userDb.getCurrentLoggedInUser();
                                        userDb.closeDB();
                                        String username = null;
                                        if (user != null) {
                                            username = user.getEmail();
                                            PayloadBuilder attr = new PayloadBuilder();
                                            attr.putAttrString("dishName", card.getName())
                                                    .putAttrInt("dishQuantity", Integer.valueOf(finalHolder.quantity.getText().toString()) + 1)
                                                    .putAttrString("userName",username);
                                            MoEHelper.getInstance(DishCardAdapter.this.context).trackEvent("ADDED_TO_CART",attr.build());
                                        }
                                        else{
                                            PayloadBuilder attr = new PayloadBuilder();
                                            attr.putAttrString("dishName", card.getName())
                                                    .putAttrInt("dishQuantity", Integer.valueOf(finalHolder.quantity.getText().toString()) + 1);
                                            MoEHelper.getInstance(DishCardAdapter.this.context).trackEvent("ADDED_TO_CART",attr.build());
                                        }

                                        // Opened before the limit check and closed at the end of
                                        // the handler on every path.
                                        DBHelper db = new DBHelper(DishCardAdapter.this.context);
                                        int quantity = Integer.valueOf(finalHolder.quantity.getText().toString());
                                        Cart cart = Cart.getInstance();
                                        // The limit is the card's maximum allowed in cart. With a
                                        // maximum of 3 and "2" displayed, the count becomes 3.
                                        // With "3" displayed, a Maximum Quantity dialog opens if
                                        // stock remains, otherwise a Sold Out dialog.
                                        if (quantity < card.getMaximumQuantityAllowedInCart()) {

                                            quantity = quantity + 1;
                                            if (cart.getQuantity() == 0) {
                                                cart.setMode("");
                                            }
                                            if (cart.getMode() == null || cart.getMode().equalsIgnoreCase(""))
                                                cart.setMode(card.getPeriodOfDay());
                                            // Same single-mode check as the minus handler; on a
                                            // mismatch the clear-cart dialog opens and the count
                                            // is not written.
                                            if (cart.getMode() != null && !cart.getMode().equals("") && !cart.getMode().equalsIgnoreCase(card.getPeriodOfDay())) {
                                                showSingleModeAlertDialog(position, finalHolder, card, context, "Your cart contains items from a different menu. Adding items from the current menu will remove the existing items. Do you want to clear your cart?", false);
                                            } else {
                                                finalHolder.quantity.setText(String.valueOf(quantity));
                                                cart.addToCart((db.getDishByObjectIdAndDateAndHubAndPod(card.getObjectId(), MainActivity.orderDate, SplashActivity.hubId, card.getPeriodOfDay())), card.getObjectId(), quantity, position);
                                                if (context instanceof MainActivity) {
                                                    ((MainActivity) DishCardAdapter.this.context).updateBottomCart();
                                                } else {
                                                    ((SidesMenuActivity) DishCardAdapter.this.context).updateBottomCart();
                                                }
                                                // Marks the minus button active now that the count
                                                // is at least 1.
                                                finalHolder.quantityMinus.setBackgroundResource(R.drawable.rounded_selected);
                                                updateQuantityOverlay(position, finalHolder, card);
                                        }
                                        }
                                        else if (card.getAvailableQuantity() > 0)
                                            showMaximumQuantityAlertDialog(DishCardAdapter.this.context, "Maximum Quantity Reached", "You have reached the maximum available quantity for this meal", false);
                                        else
                                            showMaximumQuantityAlertDialog(DishCardAdapter.this.context, "Sold Out", "Sorry, this meal is already sold out", false);

                            db.closeDB();              }
                                });
                            }
            }catch(NullPointerException e)

            {
                // The dialog's OK clears the saved locality and restarts location selection.
                showErrorOccurred(context, "Internet Problem", "Please make sure you are connected to the internet", false);
            }
        }

        else

            {
                // Placeholder for positions past the list. It has no tag, so when it is recycled
                // the top of getView inflates a full card.
                row = new View(context);
            }

            return row;
        }

    /**
     * Builds the demand URL from serverApiUrl with dishId, periodOfDay and hubId as query
     * parameters and queues it on the shared Volley queue. The confirmation toast appears as soon
     * as the request is queued, before any response.
     */
    private void callDemandIncreaseAPI(String hubId, String dishId,String periodOfDay) {
        Log.d("URL", SplashActivity.serverApiUrl + "dish/demand?" + "dishId=" + dishId +"&periodOfDay="+periodOfDay+"&hubId=" + hubId);
        VolleySingleton volleySingleton = VolleySingleton.getInstance(context.getApplicationContext(), context);
        volleySingleton.addToRequestQueue(sendDemandRequest(SplashActivity.serverApiUrl + "dish/demand?" + "dishId=" + dishId+"&periodOfDay="+periodOfDay +"&hubId=" + hubId));
        Toast.makeText(context,"Your request has been sent"  ,Toast.LENGTH_SHORT).show();
    }
    /**
     * With a null body, Volley's JsonObjectRequest uses GET. The response and any error are only
     * logged, so the UI never reflects the outcome.
     */
    private JsonObjectRequest sendDemandRequest( String demandApi){
        Log.d ("DemandAPI", demandApi);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(demandApi, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d ("DemandAPI", demandApi);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d ("textError", error.toString());

            }
        });
        return jsonRequest;

    }

    /**
     * Sends MARKED_FAVOURITE or UNMARKED_FAVOURITE with the dish name through MoEHelper, then sets
     * the flag on the card and writes the whole dish back through DBHelper.updateDish, opening and
     * closing the DB for this one write.
     */
    private void updateDishInDb(Dish card, boolean isFav) {
        if(isFav){
            PayloadBuilder attr = new PayloadBuilder();
            attr.putAttrString("dishName", card.getName());
            MoEHelper.getInstance(context).trackEvent("MARKED_FAVOURITE",attr.build());
        }
        else{
            PayloadBuilder attr = new PayloadBuilder();
            attr.putAttrString("dishName", card.getName());
            MoEHelper.getInstance(context).trackEvent("UNMARKED_FAVOURITE",attr.build());
        }
        DBHelper db = new DBHelper(context.getApplicationContext());
        card.setIsFav(isFav);
        db.updateDish(card);
        db.closeDB();
    }

    /**
     * Copies the card's display fields into extras for DishProfileActivity, so the profile shows
     * the values as they were at the tap. isSpicy is false only for a spicy level of exactly 0,
     * while the card icon needs a level above 0. The cart quantity comes from Cart by objectId,
     * not from the row's displayed count.
     */
    private void showDishProfileActivity(Dish card) {
        Intent i = new Intent(context, DishProfileActivity.class);
        i.putExtra("chefName", card.getChefName());
        i.putExtra("chefTitle", card.getChefTitle());
        i.putExtra("numberOfRating", card.getNumberOfRatings());
        i.putExtra("averageRating", card.getAverageRating());
        i.putExtra("isFav", card.getIsFav());
        i.putExtra("dishImageLink", card.getImageUrl());
        i.putExtra("dishName", card.getName());
        i.putExtra("dishTags", getTagString(card));
        i.putExtra("dishPrice", card.getPrice());
        i.putExtra("chefImageLink", card.getChefFeaturedImageUrl());
        if(card.getSpicy()==0){
            i.putExtra("isSpicy",false);
        }
        else{
            i.putExtra("isSpicy",true);
        }
        i.putExtra("dishOverridePrice", card.getOverridePrice());
        i.putExtra("isVeg", card.getIsVeg());
        i.putExtra("dishId", card.getObjectId());
        i.putExtra("dishDescription", card.getDescription());
        i.putExtra("dishPortion", card.getPortion());
        i.putExtra("currentQuantityInCart", Cart.getInstance().getDishQuantityWithId(card.getObjectId()));
        i.putExtra("periodOfDay", card.getPeriodOfDay());
        i.putExtra("availableQuantity", card.getAvailableQuantity());
        i.putExtra("isChef", card.getChefIsChef());
        i.putExtra("chefId", card.getChefId());
        context.startActivity(i);
    }

    /**
     * Sets the given holder's overlay text and visibility from the cart quantities of the listed
     * dishes, hiding it when a lookup throws. notifyDataSetChanged then rebinds every visible row
     * through getView, which sets each row's overlay from its own dish and the cart mode.
     */
    private void updateQuantityOverlay(int position, DishCardViewHolder holder, Dish card) {
        Cart c = Cart.getInstance();
        for (Dish dish : dishCardItemList) {
            try {
                if (c.getDishes().get(c.getDishesWithID().get(dish.getObjectId())) > 0) {
                    if (c.getDishes().get(c.getDishesWithID().get(dish.getObjectId())) > 1) {
                        holder.quantityText.setText("ITEMS IN BAG");
                    } else {
                        holder.quantityText.setText("ITEM IN BAG");
                    }
                    holder.quantityOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.quantityOverlay.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.quantityOverlay.setVisibility(View.GONE);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Swaps only the reference that getCount and getView read; ArrayAdapter's own list is left as
     * it was, and no redraw is requested here.
     */
    public void setList(List<Dish> changeList) {
        dishCardItemList = changeList;
    }

    /**
     * Returns the live child when the position is on screen, otherwise builds a fresh row.
     * Example: first visible 5 with 4 children covers 5 to 8; position 7 returns child index 2,
     * and position 10 calls the adapter's getView with no view to recycle.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Static so other classes can call it without an adapter. Back and outside touches are
     * disabled, so only OK closes it, and OK does nothing else.
     */
    public static void showMaximumQuantityAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        alertDialog.show();
    }

    /**
     * OK clears the whole cart, refreshes the host's bottom cart and rebinds the rows. The dish
     * that triggered the dialog is not added, so the user taps again to add it under the new mode.
     * CANCEL leaves the cart and its mode unchanged.
     */
    public void showSingleModeAlertDialog(final int position, final DishCardViewHolder holder, final Dish card, final Context context, String message, Boolean status) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Cart.getInstance().clearCart();
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).updateBottomCart();
                        } else {
                            ((SidesMenuActivity) context).updateBottomCart();
                        }
                        updateQuantityOverlay(position, holder, card);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        builder.show();
    }
    /**
     * Cannot be dismissed except by OK, which removes every key in LocalityPreferences, starts
     * UserLocationActivity2 and finishes the host, so the user chooses a location again.
     */
    public void showErrorOccurred(final Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                //CLEAR LOCALITY PREFERENCE.
                SharedPreferences sharedPreferences=getContext().getSharedPreferences("LocalityPreferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =sharedPreferences.edit();
                editor.clear();
                editor.commit();

                //RELAUNCH INTENT
                Intent intent = new Intent(context, UserLocationActivity2.class);
                context.startActivity(intent);
                if (context instanceof MainActivity) {
                    ((MainActivity) context).finish();
                } else {
                    ((SidesMenuActivity) context).finish();
                }
            }
        });
        alertDialog.show();
    }


    /**
     * Posts dishId and userId as a JSON body to markUserFavourite or unmarkUserFavourite under
     * serverApiUrl, chosen by markFav. An exception while filling the body is printed and the
     * request is still sent with the fields put so far.
     */
    private void uploadFavouritismToBackend(String dishId, String userId, boolean markFav) {
        JSONObject json = new JSONObject();
        try {
            json.put("dishId", dishId);
            json.put("userId", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("favJson", json.toString());
        if (markFav) {
            VolleySingleton volleySingleton = VolleySingleton.getInstance(context.getApplicationContext(), context);
            volleySingleton.addToRequestQueue(createFavouriteDishJsonObjectRequest(SplashActivity.serverApiUrl + "dish/markUserFavourite", json));
        } else {
            VolleySingleton volleySingleton = VolleySingleton.getInstance(context.getApplicationContext(), context);
            volleySingleton.addToRequestQueue(createFavouriteDishJsonObjectRequest(SplashActivity.serverApiUrl + "dish/unmarkUserFavourite", json));
        }
    }

    /**
     * POST whose response and error are only logged. The retry policy uses a zero initial timeout
     * and zero retries, so a failed send is not repeated.
     */
    private JsonObjectRequest createFavouriteDishJsonObjectRequest(String url, JSONObject requestJson) {
        Log.d("URL", url);
        JsonObjectRequest jsonObjectGetRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", error.toString());
                    }
                });
        jsonObjectGetRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectGetRequest;
    }
    /**
     * Builds the tag string passed to the profile screen, joined with ", " in the same way as the
     * card's tag view.
     */
    public String getTagString(Dish card) {
        String tags = "";
        for (int i = 0; i < card.getTags().size(); i++) {
            tags += card.getTags().get(i);
            if (i != card.getTags().size() - 1)
                tags += ", ";
        }
        return tags;
    }

    /**
     * Per-row cache of the card's child views, stored as the row's tag at inflation and reused on
     * each rebind. It holds views, not dish data, so every bind must overwrite all of them.
     */
    static class DishCardViewHolder {
        TextView dishId;
        ImageView isFav;
        ImageView dishImage;
        TextView availableStock;
        TextView dishDescription;
        TextView dishPortion;
        TextView dishName;
        ImageView chefImage;
        TextView chefName;
        LinearLayout dishOverlay;
        TextView dishTags;
        TextView dishOverridePrice;
        TextView dishPrice;
        TextView quantityMinus;
        TextView quantityPlus;
        TextView quantity;
        TextView quantityText;
        LinearLayout quantityOverlay;
        ImageView vegNonVegView;
        ImageView stealMeal;
        ImageView spicy;
        RatingBar chefRating;
        TextView chefNumberOfRating;
        TextView chefTitle;
        TextView superTag;
        ProgressBar progressBar;
        TextView iWantThisButton;
    }

}
