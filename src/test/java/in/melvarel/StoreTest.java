package in.melvarel;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart's totals, which every order rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void emptyCart() {
        Cart.getInstance().clearCart();
        Cart.getInstance().setCreditDiscount(0);
    }

    private static Dish dish(String id, double price) {
        Dish dish = new Dish();
        dish.setObjectId(id);
        dish.setOverridePrice(price);
        return dish;
    }

    @Test
    public void cartTotalsFollowThresholdDiscountsAndRemoval() {
        MainActivity.minimumOrderAmountToAvoidDeliveryCharge = 200;
        MainActivity.deliveryCharges = 30;
        Cart cart = Cart.getInstance();
        Dish thali = dish("d1", 80);
        cart.addToCart(thali, "d1", 2, 0);
        assertEquals(160, cart.getSubTotal(), 0.001);
        assertEquals(30, cart.getDeliveryCharge(), 0.001);   // below the threshold
        cart.addToCart(dish("d2", 40), "d2", 1, 1);
        assertEquals(200, cart.getSubTotal(), 0.001);
        assertEquals(0, cart.getDeliveryCharge(), 0.001);    // at it: free
        cart.addToCart(thali, "d1", 3, 0);
        assertEquals(280, cart.getSubTotal(), 0.001);
        assertEquals(0, cart.getDeliveryCharge(), 0.001);    // above it: free

        cart.setPromoDiscount(20);
        cart.setCreditDiscount(50);                          // the larger discount applies
        assertEquals(230, cart.getFinalAmount(), 0.001);

        cart.addToCart(thali, "d1", 0, 0);                   // quantity 0 removes the dish
        assertEquals(1, cart.getQuantity());
        assertEquals(40, cart.getSubTotal(), 0.001);
    }
}
