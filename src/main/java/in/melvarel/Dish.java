/*
 * Holds one dish's listing data (identity, text, prices, ratings, chef details and display flags)
 * as plain fields, every one with a matching getter and setter. A dish is built either empty and
 * then filled through setters, or through one of three long constructors that copy their arguments
 * straight into fields. Nothing is derived, checked or defaulted beyond Java's own zero, false and
 * null, so readers get back exactly what a caller stored. The fields are package-private, so other
 * classes in in.melvarel can also read and write them without going through the accessors.
 */
package in.melvarel;

import java.util.List;

public class Dish {
    /**
     * Numeric id kept apart from objectId and identifier. Only the id-first constructor and setId
     * assign it, so dishes built by the other constructors report 0.
     */
    int id;
    /**
     * superTag, superTagBackgroundColor and buttonText have no constructor parameter and stay null
     * until their setters run. The other strings here come from the constructors.
     */
    String objectId, identifier, name, description, portion, cuisine, imageUrl, superTag, superTagBackgroundColor, buttonText;
    int score, numberOfRatings;
    int spicy;
    /**
     * cutoffTime is set only by setCutoffTime. availableQuantity and maximumQuantityAllowedInCart
     * are set only by the widest constructor or their own setters, so each is 0 otherwise.
     */
    int cutoffTime, availableQuantity, maximumQuantityAllowedInCart;
    /**
     * price and overridePrice are both stored exactly as given. Nothing in this class picks
     * between them or checks their sign.
     */
    double price, overridePrice, averageRating, chefAverageRating;
    /**
     * isVeg and isFav come from every non-empty constructor. The hide flags and
     * allowMultipleItemsInCart are set only through setters, so they start false.
     */
    boolean isVeg, isFav, hideChefDetails, hideVegNonveg, hidePrice, hideMinusButton, allowMultipleItemsInCart;
    /**
     * May be null. The list kept here is the same object the caller passed, not a copy.
     */
    List<String> tags;
    /**
     * periodOfDay is filled only by the widest constructor or setPeriodOfDay. The chef fields and
     * hubId, type and subType come from every non-empty constructor.
     */
    String chefName, chefDescription, chefTitle, chefId, chefFeaturedImageUrl, featuredDate, hubId, type, subType, periodOfDay;
    int chefNumberOfRatings, chefTotalMealsServed;
    boolean chefIsChef;

    /**
     * Leaves every field at its default (0, 0.0, false or null) for callers that fill the dish
     * through setters. The super() call is the implicit Object constructor made explicit.
     */
    public Dish() {
        super();
    }

    /**
     * Copies each argument into its field without checks, so nulls and out-of-range numbers pass
     * straight through to the getters. Fields it has no parameter for keep their defaults: id,
     * availableQuantity, periodOfDay, maximumQuantityAllowedInCart, cutoffTime, the super tag and
     * button fields, and every flag other than isVeg and isFav.
     */
    public Dish(String objectId, String identifier, String name, String description, String portion, String cuisine, String imageUrl,
                double price, double overridePrice, boolean isVeg, List<String> tags, String featuredDate, double averageRating, int numberOfRatings,
                String chefId, String chefName, String chefTitle, String chefDescription, String chefFeaturedImageUrl, double chefAverageRating,
                int chefNumberOfRatings, int chefTotalMealsServed, boolean chefIsChef, String hubId, String type, String subType,
                int spicy, boolean isFav, int score) {
        this.objectId = objectId;
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.portion = portion;
        this.cuisine = cuisine;
        this.imageUrl = imageUrl;
        this.score = score;

        this.price = price;
        this.overridePrice = overridePrice;
        this.isVeg = isVeg;
        // Assigns the caller's list reference, so later changes the caller makes to that list show
        // through getTags.
        this.tags = tags;
        this.averageRating = averageRating;
        this.numberOfRatings = numberOfRatings;
        this.chefName = chefName;
        this.chefTitle = chefTitle;
        this.chefDescription = chefDescription;
        this.chefId = chefId;
        this.chefFeaturedImageUrl = chefFeaturedImageUrl;

        this.chefAverageRating = chefAverageRating;
        this.chefNumberOfRatings = chefNumberOfRatings;
        this.chefTotalMealsServed = chefTotalMealsServed;
        this.chefIsChef = chefIsChef;
        this.featuredDate = featuredDate;
        this.hubId = hubId;
        this.type = type;
        this.subType = subType;
        this.spicy = spicy;
        this.isFav = isFav;
    }

    /**
     * Adds id to the constructor above. Java requires this(...) to be the first statement, so the
     * shared fields are copied there and id is assigned after it returns.
     */
    public Dish(int id, String objectId, String identifier, String name, String description, String portion, String cuisine, String imageUrl,
                double price, double overridePrice, boolean isVeg, List<String> tags, String featuredDate, double averageRating, int numberOfRatings,
                String chefId, String chefName, String chefTitle, String chefDescription, String chefFeaturedImageUrl, double chefAverageRating,
                int chefNumberOfRatings, int chefTotalMealsServed, boolean chefIsChef, String hubId, String type, String subType,
                int spicy, boolean isFav, int score) {
        this(objectId, identifier, name, description, portion, cuisine, imageUrl, price, overridePrice, isVeg, tags,
                featuredDate, averageRating, numberOfRatings, chefId, chefName, chefTitle, chefDescription, chefFeaturedImageUrl,
                chefAverageRating, chefNumberOfRatings, chefTotalMealsServed, chefIsChef, hubId, type, subType, spicy, isFav, score);
        this.id = id;
    }

    /**
     * The widest constructor. It adds availableQuantity and periodOfDay just before spicy, and
     * maximumQuantityAllowedInCart at the end, but takes no id, so id stays 0 unless setId
     * follows. It repeats the assignments of the shorter constructor rather than delegating, so a
     * field added to one must be added to the other by hand. Several int parameters in the tail
     * (availableQuantity, spicy, score, maximumQuantityAllowedInCart) mean arguments in the wrong
     * order can still compile.
     */
    public Dish(String objectId, String identifier, String name, String description, String portion, String cuisine, String imageUrl,
                double price, double overridePrice, boolean isVeg, List<String> tags, String featuredDate, double averageRating, int numberOfRatings,
                String chefId, String chefName, String chefTitle, String chefDescription, String chefFeaturedImageUrl, double chefAverageRating,
                int chefNumberOfRatings, int chefTotalMealsServed, boolean chefIsChef, String hubId, String type, String subType,
                int availableQuantity, String periodOfDay, int spicy, boolean isFav, int score, int maximumQuantityAllowedInCart) {
        this.objectId = objectId;
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.portion = portion;
        this.cuisine = cuisine;
        this.imageUrl = imageUrl;
        this.score = score;

        this.price = price;
        this.overridePrice = overridePrice;
        this.isVeg = isVeg;
        this.tags = tags;
        this.averageRating = averageRating;
        this.numberOfRatings = numberOfRatings;
        this.chefName = chefName;
        this.chefTitle = chefTitle;
        this.chefDescription = chefDescription;
        this.chefId = chefId;
        this.chefFeaturedImageUrl = chefFeaturedImageUrl;

        this.chefAverageRating = chefAverageRating;
        this.chefNumberOfRatings = chefNumberOfRatings;
        this.chefTotalMealsServed = chefTotalMealsServed;
        this.chefIsChef = chefIsChef;
        this.featuredDate = featuredDate;
        this.hubId = hubId;
        this.type = type;
        this.subType = subType;
        // Set only here and in setPeriodOfDay, so the two shorter constructors leave it null.
        this.periodOfDay = periodOfDay;
        this.availableQuantity = availableQuantity;
        this.spicy = spicy;
        this.isFav = isFav;
        this.maximumQuantityAllowedInCart = maximumQuantityAllowedInCart;
    }

    /**
     * Apart from the id-first constructor, this is the only way to assign id. It is needed after
     * the widest constructor, which has no id parameter.
     */
    public void setId(int id) { this.id = id; }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPortion(String portion) {
        this.portion = portion;
    }

    public void setCuisine(String cuisine) {
        this.cuisine = cuisine;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSuperTag(String superTag) {
        this.superTag = superTag;
    }

    public void setSuperTagBackgroundColor(String superTagBackgroundColor) {
        this.superTagBackgroundColor = superTagBackgroundColor;
    }

    public void setPrice(double price) { this.price = price; }

    public void setOverridePrice(double overridePrice) { this.overridePrice = overridePrice; }

    /**
     * The accessors use the IsVeg form (setIsVeg, getIsVeg) rather than the bare field name, and
     * isFav follows the same pattern.
     */
    public void setIsVeg(boolean isVeg) { this.isVeg = isVeg; }

    public void setIsFav(boolean isFav) { this.isFav = isFav; }

    /**
     * Stores the list reference itself, so passing null clears the tags.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setAverageRating(double averageRating) { this.averageRating = averageRating; }

    public void setNumberOfRatings(int numberOfRatings) { this.numberOfRatings = numberOfRatings; }

    public void setMaximumQuantityAllowedInCart(int maximumQuantityAllowedInCart) { this.maximumQuantityAllowedInCart = maximumQuantityAllowedInCart; }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSpicy (int spicy) { this.spicy = spicy; }

    public void setChefName ( String chefName) { this.chefName = chefName; }

    public void setChefDescription ( String chefDescription) { this.chefDescription = chefDescription; }

    public void setChefTitle (String chefTitle) {
        this.chefTitle = chefTitle;
    }

    public void setChefId (String chefId) { this.chefId = chefId; }

    public void setChefFeaturedImageUrl (String chefFeaturedImageUrl) { this.chefFeaturedImageUrl = chefFeaturedImageUrl; }

    public void setChefAverageRating (double chefAverageRating) { this.chefAverageRating = chefAverageRating; }

    public void setChefNumberOfRatings( int chefNumberOfRatings) { this.chefNumberOfRatings = chefNumberOfRatings; }

    public void setChefTotalMealsServed (int chefTotalMealsServed) { this.chefTotalMealsServed = chefTotalMealsServed; }

    public void setChefIsChef (boolean chefIsChef) { this.chefIsChef = chefIsChef; }

    public void setPeriodOfDay (String periodOfDay) { this.periodOfDay = periodOfDay; }

    public void setAvailableQuantity (int availableQuantity) { this.availableQuantity = availableQuantity; }

    public void setFeaturedDate(String featuredDate) {
        this.featuredDate = featuredDate;
    }

    /**
     * Writes hubId. The accessor pair carries a Dish prefix (setDishHubId, getDishHubId), while
     * the field is plain hubId.
     */
    public void setDishHubId(String hubId) {
        this.hubId = hubId;
    }

    /**
     * Writes type, which is read back by getDishType. The field name has no Dish prefix.
     */
    public void setDishType ( String type) {
        this.type = type;
    }

    public void setDishSubType (String subType) {
        this.subType = subType;
    }

    public void setButtonText (String buttonText) {
        this.buttonText = buttonText;
    }

    public void setHideChefDetails (boolean hideChefDetails) {
        this.hideChefDetails = hideChefDetails;
    }

    public void setHideVegNonveg (boolean hideVegNonveg) {
        this.hideVegNonveg = hideVegNonveg;
    }

    public void setHidePrice (boolean hidePrice) {
        this.hidePrice = hidePrice;
    }

    public void setHideMinusButton (boolean hideMinusButton) {
        this.hideMinusButton = hideMinusButton;
    }

    /**
     * Stored as a plain int with no unit or range check. It is 0 until this runs, since no
     * constructor sets it.
     */
    public void setCutoffTime (int cutoffTime) {
        this.cutoffTime = cutoffTime;
    }

    public void setAllowMultipleItemsInCart (boolean allowMultipleItemsInCart) {
        this.allowMultipleItemsInCart = allowMultipleItemsInCart;
    }

    public int getId() { return id; }

    public String getObjectId() { return objectId; }

    public String getIdentifier() { return identifier; }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPortion() {
        return portion;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSuperTag() {
        return superTag;
    }

    public String getSuperTagBackgroundColor() {
        return superTagBackgroundColor;
    }

    public double getPrice() {
        return price;
    }

    public double getOverridePrice() {
        return overridePrice;
    }

    public boolean getIsVeg() { return isVeg; }

    public boolean getIsFav() { return isFav; }

    /**
     * Returns the stored list itself, or null if none was set. Changing the returned list changes
     * this dish's tags.
     */
    public List<String> getTags() {
        return tags;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public int getNumberOfRatings() { return numberOfRatings; }

    /**
     * Returns 0 for dishes built by the two shorter constructors unless the setter ran.
     */
    public int getMaximumQuantityAllowedInCart() { return maximumQuantityAllowedInCart; }

    public int getScore() {
        return score;
    }

    public int getSpicy () { return spicy; }

    public String getChefName () { return chefName; }

    public String getChefDescription () { return chefDescription; }

    public String getChefTitle() {
        return chefTitle;
    }

    public String getChefId () { return chefId; }

    public String getChefFeaturedImageUrl () { return chefFeaturedImageUrl; }

    public double getChefAverageRating () { return chefAverageRating; }

    public int getChefNumberOfRatings() { return chefNumberOfRatings; }

    public int getChefTotalMealsServed () { return chefTotalMealsServed; }

    public boolean getChefIsChef () { return chefIsChef; }

    public String getPeriodOfDay () { return periodOfDay; }

    /**
     * Returns 0 for dishes built by the two shorter constructors unless setAvailableQuantity ran.
     */
    public int getAvailableQuantity () { return availableQuantity; }

    public String getFeaturedDate() {
        return featuredDate;
    }

    public String getDishHubId() {
        return hubId;
    }

    public String getDishType () { return type; }

    public String getDishSubType () { return subType; }

    /**
     * Returns null until setButtonText runs, because no constructor sets it.
     */
    public String getButtonText () { return buttonText; }

    public boolean getHideChefDetails () { return hideChefDetails; }

    public boolean getHideVegNonveg () { return hideVegNonveg; }

    public boolean getHidePrice () { return hidePrice; }

    public boolean getHideMinusButton () { return hideMinusButton; }

    public int getCutoffTime () { return cutoffTime; }

    public boolean getAllowMultipleItemsInCart () { return allowMultipleItemsInCart; }
}
