/*
 * Holds one customer review of a dish: reviewer name, review text, a date kept as a string and a
 * float rating. Each field has a plain setter and getter with no validation, and unset fields stay
 * null or 0.
 */
package in.melvarel;

public class DishReview {

    String customerName;
    String reviewText;
    String reviewDate;
    float rating;

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setReviewDate (String reviewDate) { this.reviewDate = reviewDate; }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getReviewText() {
        return reviewText;
    }

    public String getCustomerName() {
        return customerName;
    }

    public float getRating() {
        return rating;
    }

    public String getReviewDate() { return reviewDate; }
}
