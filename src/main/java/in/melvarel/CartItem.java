/*
 * Pairs one cart dish with its quantity for a list row.
 */
package in.melvarel;

public class CartItem {

    Dish dish;
    int quantity;

    public Dish getDish() {
        return dish;
    }

    public int getQuantity() {
        return quantity;
    }
}
