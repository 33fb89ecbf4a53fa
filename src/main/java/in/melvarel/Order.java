package in.melvarel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A past order as listed in My Orders. objectId is the backend id of the order. The items map
 * keeps the order in which items were inserted; each key is a line and its value the quantity.
 * subTotal and amount are only filled by setTotals(), after the items, discounts and delivery
 * charges are set.
 */
public class Order {

    String objectId;
    String identifier;
    String status;
    String datePlaced;
    String orderDate;
    String orderAddress;
    String deliveryTime;
    String paymentType;
    String promoCode;
    double promoDiscount;
    double creditDiscount;
    double deliveryCharges;
    double subTotal;
    double amount;
    Map<OrderItem, Integer> orderItems = new LinkedHashMap<OrderItem, Integer>();

    public Order(String objectId, String identifier, String status, String datePlaced) {
        this.objectId = objectId;
        this.identifier = identifier;
        this.status = status;
        this.datePlaced = datePlaced;
    }

    /**
     * Adds quantity of the item. Inserting the same item again adds to its quantity.
     */
    public void insertOrderItem(OrderItem orderItem, int quantity) {
        Integer current = orderItems.get(orderItem);
        if (current == null) {
            orderItems.put(orderItem, quantity);
        } else {
            orderItems.put(orderItem, current + quantity);
        }
    }

    /**
     * subTotal is the sum of unit price times quantity over the items. amount is subTotal less the
     * credit and promo discounts plus the delivery charges, never below 0. Both are rounded to
     * paise, e.g. items 2 x 120.0 and 1 x 80.0 with 30.0 credits and 20.0 delivery give subTotal
     * 320.0 and amount 310.0.
     */
    public void setTotals() {
        double sum = 0;
        for (Map.Entry<OrderItem, Integer> entry : orderItems.entrySet()) {
            sum += entry.getKey().getPrice() * entry.getValue();
        }
        double total = sum - creditDiscount - promoDiscount + deliveryCharges;
        if (total < 0) {
            total = 0;
        }
        subTotal = Math.round(sum * 100) / 100.0;
        amount = Math.round(total * 100) / 100.0;
    }

    public Map<OrderItem, Integer> getOrderItems() {
        return orderItems;
    }

    public void setOrderAddress(String orderAddress) {
        this.orderAddress = orderAddress;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setDatePlaced(String datePlaced) {
        this.datePlaced = datePlaced;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public void setCreditDiscount(double creditDiscount) {
        this.creditDiscount = creditDiscount;
    }

    public void setDeliveryCharges(double deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getStatus() {
        return status;
    }

    public String getDatePlaced() {
        return datePlaced;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getOrderAddress() {
        return orderAddress;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public double getPromoDiscount() {
        return promoDiscount;
    }

    public double getCreditDiscount() {
        return creditDiscount;
    }

    public double getDeliveryCharges() {
        return deliveryCharges;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getAmount() {
        return amount;
    }
}
