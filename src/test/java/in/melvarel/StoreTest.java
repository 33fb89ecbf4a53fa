/*
 * Robolectric tests of Cart totals and of DBHelper storage for settings, addresses and delivery
 * slots, run without a backend. Cart is a shared singleton, so @After clears it and zeroes the
 * credit discount. Each DBHelper test opens the helper on the Robolectric application, writes rows
 * and reads them back.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart's totals and the stored settings, addresses and slots, which every order rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void emptyCart() {
        // Cart is a singleton, so items and the credit discount would otherwise carry into the
        // next test.
        Cart.getInstance().clearCart();
        Cart.getInstance().setCreditDiscount(0);
    }

    /**
     * Only the id and override price are set, and the totals below are reached from the override
     * price: two at 80 give 160.
     */
    private static Dish dish(String id, double price) {
        Dish dish = new Dish();
        dish.setObjectId(id);
        dish.setOverridePrice(price);
        return dish;
    }

    @Test
    public void cartTotalsFollowThresholdDiscountsAndRemoval() {
        // Static fields: orders under 200 pay a delivery charge of 30.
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
        // Adding d1 again with 3 sets its quantity rather than adding to it: 3 * 80 + 40 = 280,
        // where adding would give 5 * 80 + 40 = 440.
        cart.addToCart(thali, "d1", 3, 0);
        assertEquals(280, cart.getSubTotal(), 0.001);
        assertEquals(0, cart.getDeliveryCharge(), 0.001);    // above it: free

        cart.setPromoDiscount(20);
        cart.setCreditDiscount(50);                          // the larger discount applies
        // 280 less the larger of the two discounts, 50, gives 230; delivery is free at this
        // subtotal.
        assertEquals(230, cart.getFinalAmount(), 0.001);

        cart.addToCart(thali, "d1", 0, 0);                   // quantity 0 removes the dish
        // Only d2 remains, so one item with a subtotal of 40.
        assertEquals(1, cart.getQuantity());
        assertEquals(40, cart.getSubTotal(), 0.001);
    }

    /**
     * Priority is also used as the display order, and every setting gets the same fixed date.
     */
    private static Setting setting(String category, int priority, boolean open) {
        Setting setting = new Setting();
        setting.setCategory(category);
        setting.setPriority(priority);
        setting.setDisplayOrder(priority);
        setting.setDate("20260801");
        setting.setIsOpen(open);
        return setting;
    }

    @Test
    public void aSettingKeepsItsOpenFlag() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertSettingData(setting("Lunch", 2, true));
        db.insertSettingData(setting("Dinner", 1, false));
        // Each category's isOpen is read back as it was stored.
        assertTrue(db.getSettingDataByCategory("Lunch").isOpen);
        assertFalse(db.getSettingDataByCategory("Dinner").isOpen);
    }

    @Test
    public void aStoredAddressCanBeUpdated() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        User user = new User();
        user.setObjectId("u1");
        user.setEmail("asha@example.com");
        db.insertUser(user);
        db.insertAddressForUser(user, new Address("12 Main Road", "Near the park", "Koramangala", "Home"));
        Address address = db.getAllAddressesForUser(user).get(0);
        address.setLandmark("Opposite the school");
        // The update reports one row changed for the edited address.
        assertEquals(1, db.updateAddressForUser(user, address));
        assertEquals("Opposite the school", db.getAllAddressesForUser(user).get(0).getLandmark());
    }

    @Test
    public void aPeriodWithoutDeliverySlotsHasNoneInsteadOfFailing() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getDeliverySlotsForPeriod("Lunch").size());
        // With no slots stored, the start time is 24 * 60 = 1440 minutes, one past the last minute
        // of the day.
        assertEquals(24 * 60, db.getCategoryStartTimeInMins("Lunch"));
    }
}
