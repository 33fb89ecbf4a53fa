/*
 * Keeps one shared, in-memory shopping cart: each dish mapped to its quantity, plus lookups from
 * dish id to dish and to menu position, and the money totals derived from them. Callers reach it
 * through getInstance. They change it with addToCart, removeDishFromCartWithId, clearCart or the
 * discount setters, each of which ends by calling recalculateCharges to rebuild the subtotal,
 * discounted total and service tax from the current contents. The getters then read those stored
 * totals, so totals are only as fresh as the last recalculation, and changes made through the
 * returned maps do not trigger one.
 */
package in.melvarel;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cart {
    /**
     * Lazily created single instance; see getInstance.
     */
    private static Cart mInstance = null;
    /**
     * Dish to quantity; every total and count is computed from this map. Keys are matched by Dish
     * equals and hashCode, so a different Dish object for the same id can be a separate key.
     */
    private Map<Dish, Integer> dishes;
    /**
     * Dish id to the exact Dish object used as a key in dishes, so callers that hold only an id
     * can reach the matching entry.
     */
    private Map<String, Dish> dishesObjectIdDishMap;
    private Map<String, Integer> positionInMenu;
    private String mode;
    /**
     * subTotal, serviceTax, VAT and finalAmount are written only by recalculateCharges. The two
     * discounts are written by their setters, and promoDiscount is also reset by clearCart.
     * deliveryCharge is written by getDeliveryCharge and recalculateCharges.
     */
    private double subTotal, serviceTax, VAT, deliveryCharge, promoDiscount, creditDiscount, finalAmount;
    private double minimumOrderAmount;
    private Cart() {

        promoDiscount = 0;
        mode = "";
        creditDiscount = 0;
        dishes = new HashMap<>();
        dishesObjectIdDishMap = new HashMap<>();
        positionInMenu = new HashMap<>();
    }

    /**
     * Only creation is synchronized, so concurrent first calls still get one instance; the other
     * methods carry no locking.
     */
    public static synchronized Cart getInstance() {
        if (null == mInstance) {
            mInstance = new Cart();
        }
        return mInstance;
    }

    /**
     * Returns the field itself, so edits made through it are not reflected in the totals until
     * recalculateCharges runs.
     */
    public Map<Dish, Integer> getDishes() {
        return dishes;
    }
    public Map<String, Dish> getDishesWithID() {
        return dishesObjectIdDishMap;
    }

    public Map<String, Integer> getPositionInMenu() {
        return positionInMenu;
    }

    public double getSubTotal() {
        return round(subTotal,2);
    }

    /**
     * Stores the chosen charge in deliveryCharge as a side effect, and the no-argument
     * recalculateCharges later carries it into finalAmount. Example: with a threshold of 300 and a
     * charge of 30, a subtotal of 250 gives 30.0 and a subtotal of 300 gives 0.
     */
    public double getDeliveryCharge() {
        // Delivery is charged only while the subtotal is below the free-delivery threshold
        if (subTotal < MainActivity.minimumOrderAmountToAvoidDeliveryCharge) {
            deliveryCharge = MainActivity.deliveryCharges;
        } else {
            deliveryCharge = 0;
        }
        return round(deliveryCharge,2);
    }

    public double getServiceTax() {
        return serviceTax;
    }

    public double getCreditDiscount() {
        return creditDiscount;
    }
    /**
     * Caps the credit at subTotal, so a credit of 600 on a subtotal of 500 is stored as 500. The
     * cap uses subTotal from the last recalculation, and the totals are rebuilt afterwards.
     */
    public void setCreditDiscount(double discount) {

        if (discount<subTotal) {
            this.creditDiscount = discount;
        } else {
            this.creditDiscount = subTotal;
        }
        recalculateCharges();
    }

    public void setDishes(Map<Dish, Integer> dishes) {
        this.dishes = dishes;
    }

    public void setPositionInMenu(Map<String, Integer> positionInMenu) {
        this.positionInMenu = positionInMenu;
    }

    public double getPromoDiscount() {
        return round(promoDiscount,2);
    }

    /**
     * Capped the same way as setCreditDiscount; recalculateCharges applies only the larger of the
     * two discounts.
     */
    public void setPromoDiscount(double discount) {

        if (discount<subTotal) {
            this.promoDiscount = discount;
        } else {
            this.promoDiscount = subTotal;
        }
        recalculateCharges();
    }
    public double getVAT() {
        return VAT;
    }
    public double getFinalAmount() {
        return round(finalAmount,2);
    }

    /**
     * Builds the BigDecimal from the exact binary value of the double, then rounds half up. For
     * example, 10.125, which is exactly representable, becomes 10.13. A negative numPlaces throws
     * IllegalArgumentException.
     */
    public static double round(double decimal, int numPlaces)
    {
        if (numPlaces<0)
        {
            throw new IllegalArgumentException();
        }

        BigDecimal bigDecimal = new BigDecimal(decimal);
        bigDecimal = bigDecimal.setScale(numPlaces, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }


    public double getMinimumOrderAmount() {
        return minimumOrderAmount;
    }

    public void setMinimumOrderAmount(double minimumOrderAmount) {
        this.minimumOrderAmount = minimumOrderAmount;
    }

    public Boolean isEmpty() {
        return dishes.isEmpty();
    }

    /**
     * A positive quantity sets the quantity rather than adding to it. For example, addToCart(d,
     * "x", 3, 5) followed by addToCart(d, "x", 1, 5) leaves 1. Zero or a negative quantity removes
     * the dish and its id and position entries, but only if the id is known.
     */
    public void addToCart(Dish dish, String dishId, int quantity, int positionInMenu) {

        if (quantity>0) {

            try {
                // Drops the Dish object stored earlier for this id, so a newly loaded Dish that is
                // not equal to the old key does not leave two entries. An unknown id looks up null
                // and removes nothing.
                removeDishFromCartWithId(dishId);
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (getDishes().containsKey(dish)) {

                dishes.put(dish, quantity);
                dishesObjectIdDishMap.put(dishId, dish);
                this.positionInMenu.put(dishId, positionInMenu);
            } else {

                dishes.put(dish, quantity);
                dishesObjectIdDishMap.put(dishId, dish);
                this.positionInMenu.put(dishId, positionInMenu);
            }
        } else {

            // getDishWithId matches the id ignoring case, while the two id maps are keyed by the
            // exact id.
            if (dishesObjectIdDishMap.containsKey(dishId)) {
                dishes.remove(getDishWithId(dishId));
                this.positionInMenu.remove(dishId);
                this.dishesObjectIdDishMap.remove(dishId);
            }
        }

        recalculateCharges();
    }

    /**
     * Removes only the quantity entry; the id-to-dish and position entries for dishId stay in
     * place.
     */
    public void removeDishFromCartWithId(String dishId) {
        dishes.remove(dishesObjectIdDishMap.get(dishId));
        recalculateCharges();
    }

    /**
     * Empties dishes and resets mode and promoDiscount. creditDiscount and the id and position
     * maps are left as they are.
     */
    public void clearCart() {

        setMode("");

        dishes.clear();
        promoDiscount = 0;
        recalculateCharges();
    }

    /**
     * Compares unit prices read from the overridePrice field and ignores quantities; an empty cart
     * returns 0.
     */
    public double getPriceOfMostExpensiveItem() {

        double maxPriceOfItem = 0;

        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {

            double priceOfCurrentItem = entry.getKey().overridePrice;
            if (priceOfCurrentItem > maxPriceOfItem) {
                maxPriceOfItem = priceOfCurrentItem;
            }
        }

        return maxPriceOfItem;
    }

    /**
     * Total number of units across all dishes; for example, 2 of one dish and 3 of another give 5.
     */
    public int getQuantity() {

        int quantity = 0;
        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {
            quantity += entry.getValue();
        }
        return quantity;
    }

    /**
     * Uses the current tax rates and whatever deliveryCharge is already stored. Call
     * getDeliveryCharge first if the delivery charge must match the current subtotal.
     */
    public void recalculateCharges() {

        recalculateCharges(TaxRates.getServiceTaxPercentRate(), TaxRates.getVATPercentRate(), deliveryCharge);
    }

    /**
     * Rebuilds subTotal as price times quantity summed over the dishes and subtracts the larger
     * discount. It derives serviceTax from the given percentage and sets finalAmount to the
     * discounted subtotal plus VAT (set to 0 here) plus the delivery charge; serviceTax is stored
     * but not added. Example: subtotal 500, promo 50, credit 30, rate 5 and delivery 20 give a
     * serviceTax of 22.5 and a finalAmount of 470.
     */
    public void recalculateCharges(Double serviceTax, Double VAT, Double deliveryCharge) {

        this.deliveryCharge = deliveryCharge;
        subTotal = 0;
        for (Map.Entry<Dish, Integer> entry : Cart.getInstance().getDishes().entrySet()) {

            double singleItemTotalCost = 0;
            // A dish whose price cannot be read counts as 0 instead of aborting the whole total.
            try {
                singleItemTotalCost = entry.getKey().getOverridePrice()*entry.getValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            subTotal += singleItemTotalCost;
        }

        double subTotalFinal = 0;

        // Discounts do not stack, and on a tie promoDiscount is used.
        if (promoDiscount >= creditDiscount) {
            subTotalFinal = subTotal - promoDiscount;
        } else {
            subTotalFinal = subTotal - creditDiscount;
        }

        this.serviceTax = (serviceTax*subTotalFinal)/100;
        this.VAT = 0;
        this.finalAmount = subTotalFinal + this.VAT + this.deliveryCharge;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Overwrites the stored mode with each dish's periodOfDay in turn, so with dishes from
     * different periods the result depends on HashMap iteration order. An empty cart returns null,
     * whatever setMode stored.
     */
    public String getMode() {

        String returnValue;

        if (dishes.entrySet().size() > 0) {
        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {
            this.mode = (entry.getKey().periodOfDay);
        }
            returnValue = this.mode;
        } else {
            returnValue = null;
        }
        return returnValue;
    }
    /**
     * Needs a non-empty cart, because getMode returns null otherwise. Any mode other than "Lunch"
     * maps to "Lunch".
     */
    public String getUnselectedMode() {
        String returnValue;
        if(getMode().equals("Lunch")){
            returnValue = "Dinner";
        }
        else{
            returnValue = "Lunch";
        }
        return returnValue;
    }

    /**
     * Matches ids ignoring case, logs every comparison and stops at the first match.
     */
    public boolean checkIfDishPresent(String dishObjectID) {
        boolean present = false;

        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {
            Log.d(entry.getKey().getObjectId(),dishObjectID);

            if (entry.getKey().getObjectId().equalsIgnoreCase(dishObjectID)) {
                present = true;
                Log.d("true", "yes");
                return present;
            }

        }
        return present;
    }
    /**
     * Compares dish types ignoring case and returns true as soon as one dish matches.
     */
    public boolean checkIfDishPresentWithCuisine(String cuisine) {
        boolean present = false;

        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {

            if (entry.getKey().getDishType().equalsIgnoreCase(cuisine)) {
                present = true;
                Log.d("true", "yes");
                return present;
            }

        }
        return present;
    }

    /**
     * Scans with a case-insensitive compare instead of a direct get, so "ABC" finds a dish stored
     * under "abc"; returns null when nothing matches.
     */
    public Dish getDishWithId(String dishObjectID) {
        Dish dishWithId = null;

        for (Map.Entry<String, Dish> entry : dishesObjectIdDishMap.entrySet()) {

            if (entry.getKey().equalsIgnoreCase(dishObjectID)) {
                dishWithId = entry.getValue();
                return dishWithId;
            }
        }
        return dishWithId;
    }
    /**
     * Collects the ids of every dish whose type matches ignoring case; returns an empty list when
     * none match.
     */
    public List<String> getDishWithCuisine(String cuisine) {

        List<String> listWithCuisine = new ArrayList<String>();

        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {

            if (entry.getKey().getDishType().equalsIgnoreCase(cuisine)) {

                listWithCuisine.add(entry.getKey().getObjectId());
            }
        }
        return listWithCuisine;
    }
    /**
     * Returns 0 when no dish in the cart has this id, with ids compared ignoring case.
     */
    public int getDishQuantityWithId(String dishObjectID) {

        int quantity = 0;

        for (Map.Entry<Dish, Integer> entry : dishes.entrySet()) {

            if (entry.getKey().getObjectId().equalsIgnoreCase(dishObjectID)) {

                quantity = entry.getValue();
                return quantity;
            }
        }
        return quantity;
    }
}
