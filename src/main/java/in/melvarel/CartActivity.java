/*
 * Shows the shared Cart as a list, with a bottom bar showing the item count and subtotal, and
 * gates checkout. onCreate copies the cart once into cartItemList for CartListAdapter, whose
 * quantity buttons change Cart directly and call setupBottomBar to refresh the totals. Checkout
 * needs the subtotal to reach the cart's minimum order amount. A logged-in user then goes to the
 * address screen for a result, and anyone else goes to sign-in. Returning from the address screen,
 * or resuming with an empty cart, closes this screen.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CartActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private ListView cartList;
    /**
     * Snapshot of the cart entries, taken once in populateCartList and not rebuilt when quantities
     * change later.
     */
    private List<CartItem> cartItemList = new ArrayList<>();
    private CartListAdapter cartListAdapter;
    private ImageView checkoutButton;
    TextView activityName;
     TextView quanityBadgeTv;
     TextView subtotalTv;
    LinearLayout bottomBar;
    DBHelper db;
    long startTime = 0;
    /**
     * Request code for the address screen; onActivityResult does not check it.
     */
    static final int CART_CHECKOUT_REQUEST = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        startTime = System.currentTimeMillis();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.cart_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // The toolbar's own back view takes the same exit path as the system back button,
        // including the slide animation.
        View v = mToolbar.findViewById(R.id.activity_back_toolbar);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        checkoutButton = (ImageView) findViewById(R.id.checkout_button);
        quanityBadgeTv = (TextView) findViewById(R.id.cartCounter);
        subtotalTv = (TextView) findViewById(R.id.cart_total);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_cart);
        // The list must be filled before setupCartList gives it to the adapter, because the
        // adapter shares this same list object.
        populateCartList();
        setupCartList();
        setupBottomBar();
    }
    /**
     * Public so the adapter can refresh the count and subtotal after each quantity change; the
     * subtotal shown is Cart's value rounded to two places.
     */
    public void setupBottomBar() {
        quanityBadgeTv.setText(String.valueOf(Cart.getInstance().getQuantity()));
        subtotalTv.setText(getResources().getString(R.string.Rs)+" "+String.valueOf(Cart.getInstance().getSubTotal()));
    }
    /**
     * Wraps each dish and quantity in a CartItem; row order follows HashMap iteration, not menu
     * position.
     */
    private void populateCartList() {

        Cart cart = Cart.getInstance();

        for (Map.Entry<Dish, Integer> entry: cart.getDishes().entrySet()) {

            CartItem cartItem = new CartItem();
            cartItem.dish = entry.getKey();
            cartItem.quantity = entry.getValue();
            cartItemList.add(cartItem);
        }
    }

    private void setupCartList() {

        cartList = (ListView) findViewById(R.id.cart_list);
        cartListAdapter = new CartListAdapter(this, R.layout.cart_list_item, cartItemList);
        cartList.setAdapter(cartListAdapter);
    }

    /**
     * Hides the bottom bar whenever the cart has no dishes.
     */
    public void updateCheckoutButtonVisibility() {

        Cart cart = Cart.getInstance();
        if (cart.isEmpty()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void goToNextActivity(View view) {
        db = new DBHelper(getApplicationContext());

        Cart cart = Cart.getInstance();
        double subTotal = cart.getSubTotal();
        double minimumOrderAmount = cart.getMinimumOrderAmount();

        // A subtotal equal to the minimum passes. Otherwise the dialog shows the minimum truncated
        // to whole rupees, so a minimum of 199.5 reads as Rs. 199.
        if (subTotal >= minimumOrderAmount) {
            User user = db.getCurrentLoggedInUser();
            // The first helper is closed right after the user lookup. In the logged-in branch a
            // new helper replaces it, so the close at the end acts on that one.
            db.closeDB();
            if (user != null) {

                db = new DBHelper(getApplicationContext());

                Intent intent = new Intent(this, AddressActivity.class);
                startActivityForResult(intent,CART_CHECKOUT_REQUEST);
            } else {

                Intent intent = new Intent(this, SignInActivity.class);
                startActivity(intent);
            }
        } else {

            //Show dialog to indicate minimum order requirement
            showMinimumOrderAmountDialog(this, "Minimum Order Amount", "Your order amount should be at least Rs. "+String.valueOf((int)minimumOrderAmount), false);
        }
        db.close();
    }

    /**
     * Builds a non-cancelable alert, so the OK button is the only way out. Its listener is empty
     * because the button dismisses the dialog by itself.
     */
    public static void showMinimumOrderAmountDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Closes the cart when the address screen returns, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        finish();
    }


    /**
     * Every menu item, not only home, is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        onBackPressed();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        return super.onOptionsItemSelected(item);
    }
    /**
     * Plays the push-down animation after finishing so the screen slides out.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /**
     * Resets the toolbar title on every resume. If the cart was emptied elsewhere, the screen
     * closes instead of showing an empty list.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Cart");
        if(Cart.getInstance().getQuantity()<1){
            finish();
        }

    }
    /**
     * Dismisses the shared connectivity alert if it is showing, so it does not stay up after this
     * screen stops.
     */
    @Override
    public void onStop(){
        if(ConnectionDetector.alertDialog!=null && ConnectionDetector.alertDialog.isShowing())
        {
            ConnectionDetector.dismissDialog();
        }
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
