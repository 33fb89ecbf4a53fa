/*
 * A plain holder with a setter and a getter for most fields and no logic. UserLocationActivity2
 * fills one instance per entry of the hub configuration's settings array and passes it to
 * DBHelper.insertSettingData. The fields are package-private, so code in this package can also
 * read them directly.
 */
package in.melvarel;

/**
 * One row of the settings table: the ordering window of a category (period of day) as 24-hour
 * hour and minute values, its tab order, and the hub's order amounts and delivery charge.
 */
public class Setting {

    /**
     * Taken with optInt, so a missing id arrives as 0.
     */
    int id;
    /**
     * Required in the configuration. A missing category aborts the whole configuration load.
     */
    String category;
    /**
     * Together with beginMinute, 07:30 is stored as 7 and 30, not as a single minute count.
     */
    int beginHour;
    int beginMinute;
    /**
     * Like the begin values, endHour and endMinute are read with getInt, so both must be present
     * in the JSON.
     */
    int endHour;
    int endMinute;
    /**
     * Read with optInt, so it defaults to 0.
     */
    int priority;
    int displayOrder;
    /**
     * A yyyyMMdd string. When the server sends null, the hub's current date is stored instead.
     */
    String date;
    /**
     * Defaults to true when the configuration omits the key.
     */
    boolean isOpen;
    /**
     * This and the next two amounts default to 0 when absent.
     */
    double minimumOrderAmount;
    double minimumOrderAmountToAvoidDeliveryCharge;
    double deliveryCharge;

    public Setting() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setBeginHour(int beginHour) {
        this.beginHour = beginHour;
    }

    public void setBeginMinute(int beginMinute) {
        this.beginMinute = beginMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public void setMinimumOrderAmount(double minimumOrderAmount) {
        this.minimumOrderAmount = minimumOrderAmount;
    }

    public void setMinimumOrderAmountToAvoidDeliveryCharge(double minimumOrderAmountToAvoidDeliveryCharge) {
        this.minimumOrderAmountToAvoidDeliveryCharge = minimumOrderAmountToAvoidDeliveryCharge;
    }

    public void setDeliveryCharge(double deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public int getBeginHour() {
        return beginHour;
    }

    public int getBeginMinute() {
        return beginMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public int getPriority() {
        return priority;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getDate() {
        return date;
    }

    public double getMinimumOrderAmount() {
        return minimumOrderAmount;
    }

    public double getMinimumOrderAmountToAvoidDeliveryCharge() {
        return minimumOrderAmountToAvoidDeliveryCharge;
    }

    public double getDeliveryCharge() {
        return deliveryCharge;
    }
}
