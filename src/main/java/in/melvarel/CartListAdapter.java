/*
 * Renders each CartItem as a row with image, name, whole-rupee price and quantity, and lets the
 * user change the quantity in place. Rows are recycled through a CartViewHolder kept in the view's
 * tag. The minus and plus buttons read the count shown in the row and reload the dish from
 * DBHelper by id, order date, hub and period. They then write the new quantity to Cart through
 * addToCart and ask the hosting screen to refresh its cart display.
 */
package in.melvarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class CartListAdapter extends ArrayAdapter<CartItem> {

    Context context;
    int layoutResourceId;
    /**
     * The same list the activity filled; the adapter reads it by position and never changes it.
     */
    List<CartItem> cartItemList;

    public CartListAdapter(Context context, int layoutResourceID, List<CartItem> cartItemList) {

        super(context, layoutResourceID, cartItemList);
        this.context = context;
        this.layoutResourceId = layoutResourceID;
        this.cartItemList = cartItemList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final CartViewHolder holder;

        // Inflates and looks up child views only for new rows; recycled rows reuse the holder
        // saved in their tag.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.cart_list_item, parent, false);

            holder = new CartViewHolder();
            holder.dishSmallImage = (ImageView) row.findViewById(R.id.dish_small_image);
            holder.dishName = (TextView) row.findViewById(R.id.dish_name);
            holder.dishPrice = (TextView) row.findViewById(R.id.dish_price);
            holder.quantityMinus = (TextView) row.findViewById(R.id.quantity_decrease);
            holder.quantityPlus = (TextView) row.findViewById(R.id.quantity_increase);
            holder.quantity = (TextView) row.findViewById(R.id.quantity);
            row.setTag(holder);

        } else {

            holder = (CartViewHolder) row.getTag();
        }

        final CartItem cartItem = cartItemList.get(position);

        //replaced urls here to take small image
        try {
            // Loads the small image variant by swapping "Normal" for "Small" in the URL. Any
            // failure, such as a missing URL, is caught so the row still shows its text.
            Glide.with(getContext()).load(cartItem.getDish().getImageUrl().replace("Normal","Small")).into(holder.dishSmallImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.dishName.setText(cartItem.getDish().getName());
        // The price is cut to whole rupees, so 149.99 shows as Rs. 149.
        holder.dishPrice.setText("Rs. " + String.valueOf((int)(cartItem.getDish().getOverridePrice())));
        holder.quantity.setText(String.valueOf(cartItem.getQuantity()));

        // Listeners are set again on every bind so a recycled row acts on the item at its current
        // position, not on the one it showed before.
        holder.quantityMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    final DBHelper db = new DBHelper(getContext().getApplicationContext());
                    // The displayed count is the running value, because cartItem.quantity is not
                    // updated after a change. At 1 the new quantity of 0 makes addToCart remove
                    // the dish, and at 0 the tap does nothing.
                    int currentQuantity = Integer.valueOf((String) holder.quantity.getText());

                    if (currentQuantity > 0) {

                        int finalQuantity = currentQuantity - 1;
                        Cart cart = Cart.getInstance();

                        // Reloads the dish instead of reusing cartItem's object; addToCart first
                        // drops the old entry by id, so the reloaded object takes its place. The
                        // row position is passed as the menu position.
                        Dish dish = db.getDishByObjectIdAndDateAndHubAndPod(cartItem.getDish().getObjectId(), MainActivity.orderDate, SplashActivity.hubId,cartItem.getDish().getPeriodOfDay());
                        cart.addToCart(dish, cartItem.getDish().getObjectId(), finalQuantity, position);
                        holder.quantity.setText(String.valueOf(finalQuantity));

                        // The context is expected to be MainActivity, CartActivity or DishProfileActivity.
                        if (context instanceof MainActivity) {

                            ((MainActivity) context).onPrepareOptionsMenu(MainActivity.savedMenu);
                            ((MainActivity) context).updateBottomCart();
                        } else if (context instanceof CartActivity) {

                            ((CartActivity) context).setupBottomBar();
                        } else {

                            ((DishProfileActivity) context).updateBottomCart();
                        }
                    }

                    db.closeDB();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.quantityPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final DBHelper db = new DBHelper(getContext().getApplicationContext());
                int currentQuantity = Integer.valueOf(holder.quantity.getText().toString());
                // Increments only below the dish's cart limit; for example, with a limit of 3 and
                // a count of 3, a dialog is shown instead.
                if (currentQuantity < cartItem.getDish().getMaximumQuantityAllowedInCart()) {

                    int finalQuantity = currentQuantity + 1;
                    Cart cart = Cart.getInstance();


                    Dish dish = db.getDishByObjectIdAndDateAndHubAndPod(cartItem.getDish().getObjectId(), MainActivity.orderDate, SplashActivity.hubId,cartItem.getDish().getPeriodOfDay());
                    cart.addToCart(dish, cartItem.getDish().getObjectId(), finalQuantity, position);
                    holder.quantity.setText(String.valueOf(finalQuantity));

                    // The refresh depends on the host: MainActivity updates its menu and bottom
                    // cart, and CartActivity updates its bottom bar. Any other context is cast to
                    // DishProfileActivity.
                    if (context instanceof MainActivity) {

                        ((MainActivity) context).onPrepareOptionsMenu(MainActivity.savedMenu);
                        ((MainActivity) context).updateBottomCart();
                    } else if (context instanceof CartActivity) {

                        ((CartActivity) context).setupBottomBar();
                    } else {

                        ((DishProfileActivity) context).updateBottomCart();
                    }
                } else {

                    //Show dialog to indicate that the user has reached maximum quantity
                    if (cartItem.getDish().getAvailableQuantity() > 0) {
                        // An available quantity above 0 means the per-cart limit was reached; 0 or
                        // less means the dish is sold out.
                        DishCardAdapter.showMaximumQuantityAlertDialog(context, "Maximum Quantity Reached", "You have reached the maximum available quantity for this meal", false);
                    } else {
                        DishCardAdapter.showMaximumQuantityAlertDialog(context, "Sold Out", "Sorry, this meal is already sold out", false);
                    }
                }

                db.closeDB();
            }
        });

        return row;
    }

    /**
     * Caches a row's child views so getView skips repeated findViewById calls on recycled rows.
     */
    static class CartViewHolder {

        ImageView dishSmallImage;
        TextView dishName;
        TextView dishPrice;
        TextView quantity;
        TextView quantityMinus;
        TextView quantityPlus;
    }
}
