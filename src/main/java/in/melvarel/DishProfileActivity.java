/*
 * Shows one dish's detail page from the extras of the Intent that opened it, and lets the user
 * favourite the dish and change its quantity in the shared Cart singleton. onCreate reads the
 * extras, fills the views and wires the click handlers. It then builds the bottom cart bar and
 * requests the dish profile, whose reviews fill the list once the response arrives. Cart changes
 * always go through the same steps: check stock, check the cart's mode against this dish's period
 * of day, write to Cart, then refresh the bottom bar and the quantity overlay. Checkout compares
 * the cart subtotal with the amounts in the first stored settings row to choose between two
 * dialogs, the address screen and sign-in.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.linearlistview.LinearListView;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DishProfileActivity extends AppCompatActivity
{

    /**
     * Created in onCreate; every lifecycle override below forwards its callback to this helper.
     */
    private MoEHelper mHelper;
    /**
     * Filled once from the Intent extras in onCreate and kept for the page's lifetime; priceText
     * and overridePriceText hold String.valueOf of a double, so they read like "150.0".
     */
    String dishId, dishImageLinkText, dishNameText, tagsText, priceText, overridePriceText, chefImageLink, dishDescriptionText, chefNameText, chefTitleText, chefIdText;
    boolean isSpicy, isVeg, isFav, isChef;
    /**
     * Replaced with a new list on each profile response before the reviews are added.
     */
    ArrayList<DishReview> dishReviewList = new ArrayList<DishReview>();
    TextView dishName, tags, price, overridePrice, dishDescription, numberOfRating;
    ImageView dishImage, spiceLevel, chefImageViewLink, vNv;
    ImageView favHeart;
    RatingBar avgRating;
    TextView chefName, chefTitle, minusButton, plusButton;
    /**
     * Shown in parentheses next to the rating bar; both rating values default to 0 when the extras
     * are absent.
     */
    int numberOfRatingText;
    double avgRatingText;
    SlidingUpPanelLayout slidingCart;
    /**
     * pod is the period of day from the Intent; the cart stores it as its mode, so one cart holds
     * dishes from only one period.
     */
    String dishPortion, pod;
    /**
     * currentQuantityInCart only seeds the quantity label; after that the label text is the
     * working quantity. availableQuantityText is the stock ceiling that the plus button checks.
     */
    int currentQuantityInCart, availableQuantityText;

    private Toolbar mToolbar;
    TextView activityName;

    ProgressBar progressBar;
    TextView quantity, quantityText;
    LinearLayout quantityOverlay;
    
    private TextView cartQty;
    private TextView cartTotal;

    private ListView cartList;

    private ImageView cartImage;
    private ImageView checkoutButton;
    private LinearLayout bottomCart;
    /**
     * Rebuilt from the cart's dishes each time the sliding panel expands.
     */
    private List<CartItem> cartItemList = new ArrayList<>();
    private CartListAdapter cartListAdapter;
    /**
     * Static, so it is shared by every instance of this activity. updateBottomCart writes it only
     * when the count is non-zero, so an empty cart leaves the last non-zero count here.
     */
    static int itemCount = 0;

    LinearLayout whatPplSayColumn;
    LinearListView whatPeopleSayListView;
    DishReviewAdapter dishReviewAdapter;

    ImageView isVegImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before any lifecycle forwarding, since onStart and onResume call into it.
        mHelper = new MoEHelper(this);

        setContentView(R.layout.activity_dish_profile);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        whatPplSayColumn = (LinearLayout) findViewById(R.id.what_ppl_say_say_column);

        // The review column's visibility follows a static flag on SplashActivity that is read once
        // per creation.
        if(SplashActivity.showReview) {
            whatPplSayColumn.setVisibility(View.VISIBLE);
        }else {
            whatPplSayColumn.setVisibility(View.GONE);
        }

        slidingCart = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The built-in title is hidden because the toolbar carries its own TextView, which
        // onResume sets to the dish name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Missing extras fall back to the defaults given here: 0 for numbers, false for flags,
        // null for strings.
        Intent dishIntent = getIntent();

        // Obtaining the dish and chef information from the intent that started this activity

        chefNameText = dishIntent.getStringExtra("chefName");
        chefTitleText = dishIntent.getStringExtra("chefTitle");
        numberOfRatingText = dishIntent.getIntExtra("numberOfRating", 0);
        avgRatingText = dishIntent.getDoubleExtra("averageRating", 0);
        isFav = dishIntent.getBooleanExtra("isFav", false);

        dishImageLinkText = dishIntent.getStringExtra("dishImageLink");
        dishNameText = dishIntent.getStringExtra("dishName");
        tagsText = dishIntent.getStringExtra("dishTags");
        // A missing price becomes "0.0", not an empty string, because the double default is turned
        // into text.
        priceText = String.valueOf(dishIntent.getDoubleExtra("dishPrice", 0));
        isSpicy = dishIntent.getBooleanExtra("isSpicy", false);
        overridePriceText = String.valueOf(dishIntent.getDoubleExtra("dishOverridePrice", 0));
        isVeg = dishIntent.getBooleanExtra("isVeg", false);

        dishId = dishIntent.getStringExtra("dishId");

        chefImageLink = dishIntent.getStringExtra("chefImageLink");

        dishDescriptionText = dishIntent.getStringExtra("dishDescription");

        dishPortion = dishIntent.getStringExtra("dishPortion");

        currentQuantityInCart = dishIntent.getIntExtra("currentQuantityInCart", 0);

        pod = dishIntent.getStringExtra("periodOfDay");

        availableQuantityText = dishIntent.getIntExtra("availableQuantity", 0);

        isChef = dishIntent.getBooleanExtra("isChef", false);

        chefIdText = dishIntent.getStringExtra("chefId");

        // Getting a reference to all the textviews and imageviews displayed on the screen to load in the information

        chefName = (TextView) findViewById(R.id.chef_name);
        chefTitle = (TextView) findViewById(R.id.chef_title);
        numberOfRating = (TextView) findViewById(R.id.number_of_chef_ratings);
        avgRating = (RatingBar) findViewById(R.id.chef_card_rating);
        favHeart = (ImageView) findViewById(R.id.dish_description_fav);
        quantity = (TextView) findViewById(R.id.quantity);
        quantityText = (TextView) findViewById(R.id.quantity_text);
        quantityOverlay = (LinearLayout) findViewById(R.id.quantity_overlay);

        dishImage = (ImageView) findViewById(R.id.dish_description_image);
        dishName = (TextView) findViewById(R.id.dish_description_name);
        tags = (TextView) findViewById(R.id.dish_description_tags);
        price = (TextView) findViewById(R.id.dish_description_price);
        spiceLevel = (ImageView) findViewById(R.id.dish_description_spicy);
        overridePrice = (TextView) findViewById(R.id.dish_description_override_price);
        chefImageViewLink = (ImageView) findViewById(R.id.chef_image_desc);
        vNv = (ImageView) findViewById(R.id.vnvImg_dish_description);
        minusButton = (TextView) findViewById(R.id.quantity_decrease_description);
        plusButton = (TextView) findViewById(R.id.quantity_increase_desription);
        whatPeopleSayListView = (LinearListView) findViewById(R.id.dish_description_review_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBarForImageLoading);
        dishDescription = (TextView) findViewById(R.id.dishProfileDescription);

        // Changing whether a dish is veg non veg according to data in intent

        if(isVeg){
            vNv.setImageResource(R.drawable.ic_veg);
        } else {
            vNv.setImageResource(R.drawable.ic_non_veg);
        }

        // Changing text of chef name and rating and taglines and heart image if dish is favourite according to data from intent

        chefName.setText(chefNameText);
        chefTitle.setText(chefTitleText);
        // Shown as a bracketed count, so 12 ratings display as "(12)".
        numberOfRating.setText("("+numberOfRatingText+")");
        avgRating.setRating((float) avgRatingText);

        // The quantity label is the only place this page stores its quantity; both buttons and
        // updateQuantityOverlay parse it back to an int.
        quantity.setText(String.valueOf(currentQuantityInCart));

        if(isFav){
            favHeart.setImageResource(R.drawable.ic_heart_filled);
        }else{
            favHeart.setImageResource(R.drawable.ic_heart_unfilled);
        }

        // Toggling the favourite state of the dish in the local database and on the backend

        favHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBHelper db = new DBHelper(getApplicationContext());
                String userId;
                if(db.getCurrentLoggedInUser()!=null){
                    userId = db.getCurrentLoggedInUser().getObjectId();
                    if(isFav){
                        updateDishInDb(db.getDishByObjectId(dishId), false);
                        favHeart.setImageResource(R.drawable.ic_heart_unfilled);
                        uploadFavouritismToBackend(dishId, userId, false);
                        isFav = false;
                    } else {
                        updateDishInDb(db.getDishByObjectId(dishId), true);
                        favHeart.setImageResource(R.drawable.ic_heart_filled);
                        uploadFavouritismToBackend(dishId, userId, true);
                        isFav = true;
                    }
                } else {
                    Toast.makeText(DishProfileActivity.this, "You need to be logged in to mark a dish as favourite!", Toast.LENGTH_SHORT).show();
                }
                // Closed on both paths, including the not-logged-in toast path.
                db.closeDB();
            }
        });

        // Image loading, clicks on images to open the chef profile activity

        Glide.with(DishProfileActivity.this).load(chefImageLink).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(chefImageViewLink);

        chefImageViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DishProfileActivity.this, ChefActivity.class);
                // With isChef set, the name passed on is prefixed, so a name "Asha" is sent as
                // "Chef Asha".
                if(isChef)
                    intent.putExtra("chefName", "Chef "+ chefNameText);
                else
                    intent.putExtra("chefName", chefNameText);
                intent.putExtra("chefTitle", chefTitleText);
                intent.putExtra("chefId", chefIdText);
                DishProfileActivity.this.startActivity(intent);
            }
        });

        // Dish image, name, tags, price, spicy, override price logic

        Glide.with(DishProfileActivity.this).load(dishImageLinkText).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(dishImage);

        dishName.setText(dishNameText);
        tags.setText(tagsText);
        price.setText(priceText);

        if(isSpicy){
            spiceLevel.setVisibility(View.VISIBLE);
        } else {
            spiceLevel.setVisibility(View.GONE);
        }

        overridePrice.setText(overridePriceText);

        // The strike-through price is hidden when both prices format the same. Prices of 150 and
        // 150 give "150.0" and "150.0", so only the override price is shown.
        if (overridePriceText.equalsIgnoreCase(priceText)){
            price.setVisibility(View.GONE);
        }

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cart.getInstance();

                // The logged-in user is looked up only to add the email to the analytics payload;
                // without a user, the same event is sent without it.
                DBHelper db2 = new DBHelper(getApplicationContext());
                User user2 = db2.getCurrentLoggedInUser();
                db2.closeDB();

                if(user2 !=null) {
                    PayloadBuilder payloadBuilder = new PayloadBuilder();

                    payloadBuilder.putAttrString("dishName", dishNameText)
                            .putAttrInt("dishQuantity", Integer.valueOf(quantity.getText().toString())-1)
                            .putAttrString("userName", user2.getEmail());

                    MoEHelper.getInstance(DishProfileActivity.this).trackEvent("ADDED_TO_CART", payloadBuilder.build());
                }
                else
                {
                    PayloadBuilder payloadBuilder = new PayloadBuilder();

                    payloadBuilder.putAttrString("dishName", dishNameText)
                            .putAttrInt("dishQuantity", Integer.valueOf(quantity.getText().toString())-1);

                    MoEHelper.getInstance(DishProfileActivity.this).trackEvent("ADDED_TO_CART", payloadBuilder.build());
                }

                DBHelper db = new DBHelper(getApplicationContext());
                // The label text is parsed back to the current quantity, so the label must always
                // hold a plain integer.
                int currentQuantity = Integer.valueOf(quantity.getText().toString());
                Cart cart = Cart.getInstance();
                // Stock check. With 3 available and 3 already shown, the add is refused and the
                // maximum-quantity dialog opens.
                if(currentQuantity < availableQuantityText)
                {
                    int newQuantity = currentQuantity + 1;
                    // An empty cart has its mode cleared, so the next add can claim it for this
                    // dish's period of day.
                    if(cart.getQuantity() == 0)
                    {
                        cart.setMode("");
                    }
                    if(cart.getMode() == null || cart.getMode().equalsIgnoreCase(""))
                        cart.setMode(pod);
                    // After claiming, a mode that still differs from pod means the cart holds
                    // another period's dishes. For example, a cart in mode "lunch" shown a
                    // "dinner" dish asks to clear the cart, and nothing is added.
                    if(cart.getMode() != null && !cart.getMode().equals("") && !cart.getMode().equalsIgnoreCase(pod))
                    {
                        showSingleModeAlertDialog(DishProfileActivity.this, "Your cart contains items from a different menu." +
                                " Adding items from the current menu will remove the existing items. Do you want to clear your cart?", false);
                    }
                    else
                    {
                        quantity.setText(String.valueOf(newQuantity));
                        // Passes the new total quantity for this dish, not an increment. The dish
                        // row is looked up by id, the order date from MainActivity, the hub from
                        // SplashActivity and the period of day.
                        cart.addToCart(db.getDishByObjectIdAndDateAndHubAndPod(dishId, MainActivity.orderDate, SplashActivity.hubId, pod), dishId, newQuantity, 0);
                        updateBottomCart();
                        // Once at least one unit is in the cart, the minus button takes its active
                        // background.
                        minusButton.setBackgroundResource(R.drawable.rounded_selected);
                        updateQuantityOverlay();
                    }
                }
                else
                {
                    // An available quantity of 0 means sold out; any other refusal means the shown
                    // quantity has reached the stock limit.
                    if(availableQuantityText > 0) {
                        showMaximumQuantityAlertDialog(DishProfileActivity.this, "Maximum Quantity Reached", "You have reached the maximum available quantity for this meal", false);
                    }else{
                        showMaximumQuantityAlertDialog(DishProfileActivity.this, "Sold Out", "Sorry, this meal is already sold out", false);
                    }
                }
                db.closeDB();
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Cart.getInstance();

                DBHelper db1 = new DBHelper(getApplicationContext());
                User user1 = db1.getCurrentLoggedInUser();
                db1.closeDB();

                if(user1 != null) {
                    PayloadBuilder payloadBuilder = new PayloadBuilder();

                    payloadBuilder.putAttrString("dishName", dishNameText)
                            .putAttrInt("dishQuantity", Integer.valueOf(quantity.getText().toString())-1)
                            .putAttrString("userName", user1.getEmail());

                    MoEHelper.getInstance(DishProfileActivity.this).trackEvent("REMOVED_FROM_CART", payloadBuilder.build());
                }
                else {
                    PayloadBuilder payloadBuilder = new PayloadBuilder();

                    payloadBuilder.putAttrString("dishName", dishNameText)
                            .putAttrInt("dishQuantity", Integer.valueOf(quantity.getText().toString())-1);

                    MoEHelper.getInstance(DishProfileActivity.this).trackEvent("REMOVED_FROM_CART", payloadBuilder.build());
                }

                int currentQuantity = Integer.valueOf(quantity.getText().toString());
                // At 0 nothing is removed, but the bar and overlay below still refresh.
                if(currentQuantity > 0)
                {
                    int newQuantity = currentQuantity - 1;
                    Cart cart = Cart.getInstance();
                    if (cart.getQuantity() == 0) {
                        cart.setMode("");
                    }
                    if (cart.getMode() == null || cart.getMode().equalsIgnoreCase(""))
                        cart.setMode(pod);

                    // The same mode conflict check as the plus button. On a conflict the quantity
                    // is left unchanged and the clear-cart dialog opens.
                    if (cart.getMode() != null && !cart.getMode().equals("") && !cart.getMode().equalsIgnoreCase(pod)) {
                        showSingleModeAlertDialog(DishProfileActivity.this, "Your cart contains items from a different menu. Adding items from the current menu will remove the existing items. Do you want to clear your cart?", false);
                    } else {
                        quantity.setText(String.valueOf(newQuantity));
                        DBHelper db = new DBHelper(getApplicationContext());
                        // Sends the reduced total, which can be 0 when the last unit is removed.
                        cart.addToCart(db.getDishByObjectIdAndDateAndHubAndPod(dishId, MainActivity.orderDate, SplashActivity.hubId, pod), dishId, newQuantity, 0);
                        db.closeDB();
                    }
                }
                // Going from 1 to 0 greys the minus button. This uses the value read before the
                // change and runs even when the mode check opened the dialog.
                if(currentQuantity==1) {
                    minusButton.setBackgroundResource(R.drawable.rounded_grey);
                }
                updateBottomCart();
                updateQuantityOverlay();
            }
        });

        // setupBottomCart must run first, because updateBottomCart writes to the cartQty and
        // cartTotal views that it looks up.
        setupBottomCart();
        updateBottomCart();
        updateQuantityOverlay();

        callDishProfileApi();

        // Only expansion matters here: each expand rebuilds the item list from Cart and attaches a
        // new adapter, so the panel shows the current cart.
        slidingCart.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
            }

            @Override
            public void onPanelExpanded(View view) {
                populateCartList();
                setupCartList();
            }

            @Override
            public void onPanelAnchored(View view) {
            }

            @Override
            public void onPanelHidden(View view) {
            }
        });
    }

    /**
     * Sends the same body, the dish id and the user id, to either the mark or the unmark endpoint
     * under the server base URL from SplashActivity. A JSON error while building the body is only
     * printed, and the request is still sent.
     */
    private void uploadFavouritismToBackend(String dishId, String userId, boolean markFav) {
        JSONObject favObject = new JSONObject();

        try {
            favObject.put("dishId", dishId);
            favObject.put("userId", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        VolleySingleton volleySingleton = null;

        if(markFav){
            volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
            volleySingleton.addToRequestQueue(createFavouriteDishJsonObjectRequest(SplashActivity.serverApiUrl + "dish/markUserFavourite", favObject));
        } else {
            volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
            volleySingleton.addToRequestQueue(createFavouriteDishJsonObjectRequest(SplashActivity.serverApiUrl + "dish/unmarkUserFavourite", favObject));
        }
    }

    /**
     * Totals the quantities across all cart entries to get the meal count. For quantities 2 and 3
     * the counter reads "5", and a subtotal of 249.5 shows as the rupee string followed by
     * "249.50".
     */
    public void updateBottomCart() {
        Cart cart = Cart.getInstance();
        double subTotal = cart.getSubTotal();
        int mealCount = 0;
        for(Map.Entry<Dish, Integer> cartDish : cart.getDishes().entrySet())
        {
            mealCount += cartDish.getValue();
        }

        cartQty.setText(String.valueOf(mealCount));
        if(mealCount == 0)
        {
            // An empty cart shows a plain " 0" without decimals and leaves itemCount untouched.
            cartTotal.setText(getResources().getString(R.string.Rs) + " 0");
        }
        else
        {
            DecimalFormat currencyFormat = new DecimalFormat("#0.00");
            cartTotal.setText(getResources().getString(R.string.Rs) + " " + currencyFormat.format(subTotal));
            itemCount = mealCount;
        }
    }

    /**
     * Turns each dish and quantity pair in Cart into a CartItem, in the map's iteration order.
     */
    private void populateCartList()
    {
        Cart cart = Cart.getInstance();
        cartItemList = new ArrayList<>();
        for (Map.Entry<Dish, Integer> cartDish: cart.getDishes().entrySet())
        {
            CartItem cartItem = new CartItem();
            cartItem.dish = cartDish.getKey();
            cartItem.quantity = cartDish.getValue();
            cartItemList.add(cartItem);
        }
    }

    /**
     * A new adapter is created each time rather than the old one being refreshed, so it always
     * wraps the list that populateCartList just built.
     */
    private void setupCartList()
    {
        cartList = (ListView)findViewById(R.id.cart_list);
        cartListAdapter = new CartListAdapter(this, R.layout.cart_list_item, cartItemList);
        cartList.setAdapter(cartListAdapter);
    }


    /**
     * Runs in onCreate and again in every onResume, so it looks up the views and attaches the
     * listeners again. The bar is only made visible here, never hidden, when the cart holds
     * anything.
     */
    public void setupBottomCart()
    {
        bottomCart = (LinearLayout)findViewById(R.id.bottom_cart);
        cartQty = (TextView)findViewById(R.id.cartCounter);
        cartImage = (ImageView)findViewById(R.id.cartImage);
        cartTotal = (TextView)findViewById(R.id.cart_total);
        cartTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        checkoutButton = (ImageView)findViewById(R.id.checkout_button);
        if(Cart.getInstance().getQuantity() > 0)
        {
            bottomCart.setVisibility(View.VISIBLE);
        }

        // Tapping the total or the cart icon both open or close the sliding cart.
        cartTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePanel();
            }
        });

        cartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePanel();
            }
        });
    }

    /**
     * Logs the cart quantity, then switches the panel. Collapsed becomes expanded; any other
     * state, such as anchored or hidden, becomes collapsed.
     */
    private void togglePanel()
    {
        PayloadBuilder payloadBuilder = new PayloadBuilder();

        payloadBuilder.putAttrInt("itemInCart", Cart.getInstance().getQuantity());

        MoEHelper.getInstance(DishProfileActivity.this).trackEvent("CART_TOGGLED", payloadBuilder.build());

        if(slidingCart.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
        {
            slidingCart.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        else
        {
            slidingCart.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * A one-button dialog that can't be dismissed by back or an outside touch; OK only closes it.
     */
    public static void showMaximumQuantityAlertDialog(Context context,String title, String message, Boolean status){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * OK empties the whole Cart and refreshes the bar and overlay, but leaves the quantity label
     * as it was; CANCEL changes nothing. The dialog can't be cancelled any other way.
     */
    public void showSingleModeAlertDialog(Context context, String message, Boolean status){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Cart cart = Cart.getInstance();
                cart.clearCart();
                updateBottomCart();
                updateQuantityOverlay();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    /**
     * Fetches the dish profile by id as a GET through the shared Volley queue. Caching is turned
     * off, so each opening asks the server again.
     */
    private void callDishProfileApi() {
        String link = SplashActivity.serverApiUrl + "dish/profile?dishId=" + dishId;
        RequestQueue queue = VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue();
        // Request a string response from the provided URL.
        GZipRequest postRequest = new GZipRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("dishProfile", link);
                            // The list is replaced before parsing, so reviews from an earlier
                            // response are never mixed in.
                            dishReviewList = new ArrayList<>();
                            Log.d("dishProfile", response.toString());
                            JSONObject dishProfile = new JSONObject(response.toString());
                            // The description and the portion are joined with a blank line between
                            // them.
                            dishDescription.setText(dishProfile.getString("description") + "\n\n" + dishProfile.getString("portion"));
                            // Each rating object must have rating, customer, review and date keys.
                            // A missing key throws, skips the adapter step and leaves the old list
                            // on screen.
                            for (int i = 0; i<dishProfile.getJSONArray("ratings").length(); i++){
                                DishReview dishReview = new DishReview();
                                dishReview.setRating((float)(dishProfile.getJSONArray("ratings").getJSONObject(i).getDouble("rating")));
                                dishReview.setCustomerName(dishProfile.getJSONArray("ratings").getJSONObject(i).getString("customer"));
                                dishReview.setReviewText(dishProfile.getJSONArray("ratings").getJSONObject(i).getString("review"));
                                dishReview.setReviewDate(formatDate(dishProfile.getJSONArray("ratings").getJSONObject(i).getString("date")));
                                dishReviewList.add(dishReview);
                            }

                            Log.d("NumberOfReviews", String.valueOf(dishReviewList.size()));

                            // The adapter is set only after every review has parsed, so an empty
                            // ratings array gives an empty list.
                            dishReviewAdapter = new DishReviewAdapter(DishProfileActivity.this, R.layout.dish_rating_list_item, dishReviewList);
                            whatPeopleSayListView.setAdapter(dishReviewAdapter);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The request asks for gzip handling through this header; GZipRequest hands the
                // response to onResponse as a String.
                params.put("Content-Encoding", "gzip");
                return params;
            }
        };
        postRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        queue.add(postRequest);
    }

    /**
     * Reorders a year/month/day string with slashes into day/month/year. If the input doesn't
     * parse, date stays null, formatting it throws, and the method returns null.
     */
    public String formatDate(String dateInYYYYMMDD){
        Date date = null;
        String formattedDate = null;

        SimpleDateFormat informatter = new SimpleDateFormat("yyyy/MM/dd");
        try {
            date = informatter.parse(dateInYYYYMMDD);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outFormatter = new SimpleDateFormat("dd/MM/yyyy");
        try {
            formattedDate = outFormatter.format(date);
        }catch(Exception e){
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Reads the label as the count: above 1 shows the plural text, exactly 1 the singular, and 0
     * or text that doesn't parse hides the overlay.
     */
    private void updateQuantityOverlay(){
        try {
            if (Integer.parseInt(quantity.getText().toString()) > 0) {
                if (Integer.parseInt(quantity.getText().toString()) > 1){
                    quantityText.setText("ITEMS IN BAG");
                }else{
                    quantityText.setText("ITEM IN BAG");
                }
                quantityOverlay.setVisibility(View.VISIBLE);
            } else {
                quantityOverlay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            quantityOverlay.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a JSON POST with a retry policy of zero initial timeout and zero retries, so a failed
     * post is not sent again. The response is only logged and errors are dropped.
     */
    private JsonObjectRequest createFavouriteDishJsonObjectRequest(String url, JSONObject requestJson) {

        JsonObjectRequest jsonOblicRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        jsonOblicRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonOblicRequest;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, goes back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs a marked or unmarked event with the dish name, then stores the new flag on the dish
     * row. The dish must be non-null, since its name is read first.
     */
    private void updateDishInDb(Dish dish, boolean isFav){
        // Tracking when a dish is marked or unmarked favourite on moengage

        if(isFav) {
            PayloadBuilder payloadBuilder = new PayloadBuilder();

            payloadBuilder.putAttrString("dishName", dish.getName());

            MoEHelper.getInstance(DishProfileActivity.this).trackEvent("MARKED_FAVOURITE", payloadBuilder.build());
        }
        else
        {
            PayloadBuilder payloadBuilder = new PayloadBuilder();

            payloadBuilder.putAttrString("dishName", dish.getName());

            MoEHelper.getInstance(DishProfileActivity.this).trackEvent("UNMARKED_FAVOURITE", payloadBuilder.build());
        }

        DBHelper db = new DBHelper(getApplicationContext());
        dish.setIsFav(isFav);
        db.updateDish(dish);
        db.closeDB();
    }

    /**
     * Reads the minimum order amount and the no-delivery-charge amount from the first settings
     * row. For example, with a minimum of 100 and 300 to avoid charges, a subtotal of 80 gets the
     * minimum dialog, 250 gets the delivery-charge dialog, and 350 goes to the address screen if a
     * user is logged in, otherwise to sign-in.
     */
    public void goToNextActivityOnCheckout(View view)
    {
        DBHelper db = new DBHelper(getApplicationContext());
        try {
            Intent intent;
            Cart cart = Cart.getInstance();
            // The cart is given the minimum order amount before the subtotal is read.
            cart.setMinimumOrderAmount(db.getSettingData().get(0).getMinimumOrderAmount());
            double subTotal = cart.getSubTotal();
            Log.d("minmumOrderAmount", String.valueOf(db.getSettingData().get(0).getMinimumOrderAmount()));
            double minimumOrderAmount = db.getSettingData().get(0).getMinimumOrderAmount();
            double minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            // Subtotals under the stored minimum order amount stop here, and the dialog quotes it
            // as a whole number.
            if (subTotal >= minimumOrderAmount) {
                // The user is read before the database is closed, because the branches below need
                // it.
                User currentUser = db.getCurrentLoggedInUser();
                db.closeDB();
                if (subTotal >= minimumAmountToAvoidCharges) {
                    if (currentUser != null) {
                        intent = new Intent(this, AddressActivity.class);
                        // The address screen is started for a result with request code 0.
                        startActivityForResult(intent, 0);
                    } else {
                        intent = new Intent(this, SignInActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                } else {
                    showDeliveryChargesApplicableDialog(this, "message", false);
                }
            } else {
                showMinimumOrderAmountDialog(this, "Minimum Order Amount", "Your order amount should be at least Rs. " + String.valueOf((int) minimumOrderAmount), false);
            }
            db.close();
        }
        catch (Exception e)
        {
            // Any failure, such as an empty settings list, is printed, the database is closed, and
            // no navigation happens.
            e.printStackTrace();
            db.closeDB();
        }
    }

    /**
     * Same non-cancellable one-button form as the maximum-quantity dialog.
     */
    public static void showMinimumOrderAmountDialog(Context context,String title, String message, Boolean status){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * The message is built from the settings row, not from the message argument. If reading
     * settings throws, the threshold is reset to 0, and the charge stays 0 if it was not read yet.
     */
    public void showDeliveryChargesApplicableDialog(final Context context, String message, Boolean status){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DBHelper db = new DBHelper(context.getApplicationContext());
        double minimumAmountToAvoidCharges = 0, deliveryCharges = 0;
        try {
            minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            deliveryCharges = db.getSettingData().get(0).getDeliveryCharge();
        }catch (Exception e){
            minimumAmountToAvoidCharges = 0;
        }
        db.closeDB();
        // String.valueOf of the doubles shows amounts with a decimal part, so 300 appears as "Rs.
        // 300.0".
        builder.setMessage("Your order subtotal is less than Rs. " + String.valueOf(minimumAmountToAvoidCharges) + ". Delivery charges of Rs. " + String.valueOf(deliveryCharges) + " will apply. Do you want to proceed?");
        builder.setCancelable(false);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent;
                // Login is checked again when OK is pressed, so a sign-in since the dialog opened
                // is taken into account.
                DBHelper db = new DBHelper(context.getApplicationContext());
                User currentUser = db.getCurrentLoggedInUser();
                db.closeDB();
                if (currentUser != null) {
                    intent = new Intent(((Dialog) dialog).getContext(), AddressActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    intent = new Intent(((Dialog) dialog).getContext(), SignInActivity.class);
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        mHelper.onStop(this);
        // ConnectionDetector keeps one shared static dialog, and it is dismissed when this page
        // stops so it doesn't stay open after the activity is hidden.
        if(ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()){
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs setup again so the bar becomes visible if items were added on another screen while
        // this one was hidden.
        setupBottomCart();
        mHelper.onResume(this);

        // Puts the dish name into the toolbar's own title view, which replaces the title hidden in
        // onCreate.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText(dishNameText);
    }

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
