/*
 * Holds one review of an order: the ids of the review, order and customer, the dish and chef it
 * concerns with their display data, a rating, a text and a chef flag. The four constructors chain
 * from the shortest upward. Each one delegates to the previous one, then sets its extra fields, so
 * any field not passed keeps the shortest constructor's default: null for strings and 0 for price
 * and rating. Fields are package-private, so code in the same package can read them directly. The
 * getters and setters copy values with no checks.
 */
package in.melvarel;

public class Review {
    /**
     * Identifies the review itself; orderObjectId and customerObjectId tie it to its order and
     * customer.
     */
    String objectId;
    String dishObjectId;
    String chefObjectId;

    String dishName;
    double dishPrice;
    String chefName;

    String dishImageUrl;
    String chefImageUrl;

    /**
     * No range is enforced; 0 is also the value before any rating is set, so an unset rating and
     * an explicit 0 look the same.
     */
    double rating;
    String review;
    boolean isChef;

    String customerObjectId;
    String orderObjectId;

    /**
     * Sets only the three ids and the chef flag. dishObjectId and chefObjectId are never assigned
     * here and stay null.
     */
    public Review(String objectId, String orderObjectId, String customerObjectId, boolean isChef) {
        this.objectId = objectId;
        this.orderObjectId = orderObjectId;
        this.customerObjectId = customerObjectId;

        dishName = null;
        dishPrice = 0;
        chefName = null;

        dishImageUrl = null;
        chefImageUrl = null;

        this.isChef = isChef;
        rating = 0;
        review = null;
    }

    /**
     * Adds the dish and chef ids and their display fields; rating stays 0 and review stays null.
     */
    public Review(String objectId, String orderObjectId, String customerObjectId,
                  String dishObjectId, String chefObjectId,
                  String dishName, double dishPrice, String chefName,
                  String dishImageUrl, String chefImageUrl, boolean isChef) {
        this(objectId, orderObjectId, customerObjectId, isChef);
        this.dishObjectId = dishObjectId;
        this.chefObjectId = chefObjectId;

        this.dishName = dishName;
        this.dishPrice = dishPrice;
        this.chefName = chefName;

        this.dishImageUrl = dishImageUrl;
        this.chefImageUrl = chefImageUrl;

        this.isChef = isChef;
    }

    /**
     * Same as the previous constructor plus rating; review stays null.
     */
    public Review(String objectId, String orderObjectId, String customerObjectId,
                  String dishObjectId, String chefObjectId,
                  String dishName, double dishPrice, String chefName,
                  String dishImageUrl, String chefImageUrl, double rating, boolean isChef) {
        this(objectId, orderObjectId, customerObjectId, dishObjectId, chefObjectId,
                dishName, dishPrice, chefName, dishImageUrl, chefImageUrl, isChef);
        this.rating = rating;
    }

    /**
     * The fullest form, with every field set; the review text is applied last, after the chained
     * calls.
     */
    public Review(String objectId, String orderObjectId, String customerObjectId,
                  String dishObjectId, String chefObjectId, String dishName,
                  double dishPrice, String chefName, String dishImageUrl,
                  String chefImageUrl, double rating, String review, boolean isChef) {
        this(objectId, orderObjectId, customerObjectId, dishObjectId, chefObjectId,
                dishName, dishPrice, chefName, dishImageUrl, chefImageUrl, rating, isChef);
        this.review = review;
    }

    // GETTERS
    public String getObjectId() {
        return this.objectId;
    }

    public String getOrderObjectId() {
        return this.orderObjectId;
    }

    public String getCustomerObjectId() {
        return this.customerObjectId;
    }

    public String getDishObjectId() {
        return this.dishObjectId;
    }

    public String getChefObjectId() {
        return this.chefObjectId;
    }

    public String getDishName() {
        return this.dishName;
    }

    public double getDishPrice() {
        return this.dishPrice;
    }

    public String getChefName() {
        return this.chefName;
    }

    public String getDishImageUrl() {
        return this.dishImageUrl;
    }

    public String getChefImageUrl() {
        return this.chefImageUrl;
    }

    public double getRating() {
        return this.rating;
    }

    public String getReview() {
        return this.review;
    }

    public boolean getIsChef() {
        return this.isChef;
    }

    // SETTERS
    public void setIsChef(boolean isChef) {
        this.isChef = isChef;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setOrderObjectId(String orderObjectId) {
        this.orderObjectId = orderObjectId;
    }

    public void setCustomerObjectId(String customerObjectId) {
        this.customerObjectId = customerObjectId;
    }

    public void setDishObjectId(String dishObjectId) {
        this.dishObjectId = dishObjectId;
    }

    public void setChefObjectId(String chefObjectId) {
        this.chefObjectId = chefObjectId;
    }

    public void setDishName(String dishName) {
        this.dishName = dishName;
    }

    public void setDishPrice(double dishPrice) {
        this.dishPrice = dishPrice;
    }

    public void setChefName(String chefName) {
        this.chefName = chefName;
    }

    public void setDishImageUrl(String dishImageUrl) {
        this.dishImageUrl = dishImageUrl;
    }

    public void setChefImageUrl(String chefImageUrl) {
        this.chefImageUrl = chefImageUrl;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
