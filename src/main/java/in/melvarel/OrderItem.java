package in.melvarel;

/**
 * One line of a past order: the dish name and its unit price. The quantity is kept by the Order.
 */
public class OrderItem {

    String dishName;
    double price;

    public OrderItem(String dishName, double price) {
        this.dishName = dishName;
        this.price = price;
    }

    public String getDishName() {
        return dishName;
    }

    public double getPrice() {
        return price;
    }
}
