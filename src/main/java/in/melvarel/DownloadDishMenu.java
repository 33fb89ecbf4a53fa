/*
 * Fetches a hub's dishes, the logged-in user's favourites and the day's menu from the server over
 * Volley, and merges them into the local dish table through DBHelper. Each response handler queues
 * the next request, so the steps run one after another across callbacks rather than inside one
 * method. State passed between steps lives in instance fields: maxScore from the dish step sets
 * favourite scores, and dishesRequestedAgain limits repeats. The static cutoffTime and menu_size
 * keep values from the last applied menu, readable without an instance. Steps open a DBHelper, use
 * it and close it before queueing the next request.
 */
package in.melvarel;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one day's dishes and menu for a hub and period and writes them to the local database.
 * One call chains several requests: "dish" fills the table, then "fav" runs if a user is logged
 * in, otherwise "menu". "fav" ends by calling "menu". "menu" applies stock and price if every dish
 * is already stored, otherwise it calls "dish" again, once per instance. The context must be an
 * Activity, because the density helpers cast it to read display metrics.
 */
public class DownloadDishMenu {

    /**
     * Highest stored priority from this object's last dish download, never below 1; the favourites
     * step doubles it. Server priorities 0 and 3 are stored as 1 and 4, so maxScore is 4 and
     * favourites score 8. Because it is per instance, favourites are scored from it only after
     * populateDishesInDB ran on this object.
     */
    int maxScore;
    String category;
    /**
     * Used directly as an Activity for display metrics, and through getApplicationContext() for
     * DBHelper, Glide and the Volley queue; updateQuantityAndPriceForDishesInDB takes its own
     * context parameter instead.
     */
    Context context;
    /**
     * Sent as the date query parameter and also used as the featured-date key when the dish and
     * favourite steps clear and read rows; the menu step instead keys rows by the date it rebuilds
     * from validOn.
     */
    String date;
    /**
     * Time the latest request of this object was queued; each response logs the elapsed
     * milliseconds, and a newer request overwrites it.
     */
    long startTime;
    /**
     * Shared by all instances: the cutOffTime of the last menu item applied by any instance, 0
     * until one is applied.
     */
    public static int cutoffTime = 0;
    /**
     * Item count of the last menu applied by any instance, 0 when a menu response passed the
     * presence check but matched none of its menus, and -1 before that ever happened.
     */
    static int menu_size = -1;
    /**
     * Set once the "menu" step has asked for the dishes again, so a menu that still does not
     * match the stored dishes ends the chain instead of repeating it.
     */
    boolean dishesRequestedAgain;


    /**
     * Stores the request parameters only; nothing is fetched until downloadDishForDate() is
     * called.
     */
    public DownloadDishMenu(String date,String category,Context context) {
        this.context=context;
        this.date = date;
        this.category=category;
    }
static long populateStartTime = 0;
    /**
     * Starts the chain with the dish request and returns at once; results reach the database when
     * responses arrive, and nothing is reported back to the caller.
     */
    public void downloadDishForDate(){
        callMenuApi("dish");
    }

    /**
     * Replaces the stored dishes for dateFeatured with those in the response, then queues the
     * favourites or menu request. Each array element becomes one Dish row with a zero override
     * price, isFav false and its priority as the last constructor argument; the later steps fill
     * in the menu values and favourites.
     */
    private void populateDishesInDB(JSONArray dishes, String dateFeatured){

        Log.d("Updating Dishes in DB","true");

        populateStartTime = System.currentTimeMillis();

        DBHelper db = new DBHelper(context.getApplicationContext());
        db.deleteDummyDish();
        // Deleting before any insert means dishes dropped from the server's list do not survive
        // from an earlier download of the same date, and an empty array leaves no dishes for that
        // date.
        db.clearDishesFromDBForDate(dateFeatured);
        Log.d("CLEARED_DISHES",dateFeatured);
        // Reset for each download so a value from an earlier call on this object does not carry
        // over; 1 is the same value given to dishes without a priority.
        maxScore = 1;

        for (int i=0;i<dishes.length();i++){
            String name;
            String dishImageUrl;
            String id;
            String identifier;
            double price;
            String chefImageUrl;
            String chefId;
            String chefName;
            String cuisine;
            String description = null;
            String portion = null;
            String chefTitle = null;
            double chefAverageRating;
            String chefDescription = null;

            double averageRating = 0.0;
            int numberOfRatings = 0;

            int chefNumberOfRatings;
            int chefTotalMealsServed = 0;
            boolean isVeg;
            boolean chefIsChef;
            boolean isFav = false;
            List<String> tags = new ArrayList<>();
        getScreenDensity();

            try {
                JSONObject dish = (JSONObject) dishes.get(i);
                // Stays 1 when the dish has no readable priority, since the exception below is
                // only logged.
                int priority=1;

                try{
                Log.d("PRIORITY",dish.getString("name")+" "+String.valueOf(dish.getInt("priority")));
                // Shifted by one, so a server priority of 0 is stored as 1.
                priority=dish.getInt("priority")+1;
                if(priority>maxScore){
                    maxScore= priority;
                }
            }catch(Exception e){
                e.printStackTrace();
            }

                id = dish.getString("id");
                identifier = dish.getString("identifier");
                name = dish.getString("name");
                // Optional text fields stay null when absent or JSON null; the required fields
                // around them throw JSONException, which skips the whole dish.
                if (!dish.isNull("description")){
                     description = dish.getString("description");
                }
                if (!dish.isNull("portion")){
                    portion = dish.getString("portion");
                }
                cuisine = dish.getString("cuisine");
                // The link gets a density suffix, so a link ending in "/d1" on an xhdpi screen
                // becomes "/d1-xhdpi.jpg"; preload fetches it into Glide's cache ahead of display.
                dishImageUrl = dish.getString("dishImageLink")+getImageScreenDensity();
                Glide.with(context.getApplicationContext()).load(dishImageUrl).preload();
                price = dish.getDouble("price");
                // Placeholder: the menu step writes the real override price per period.
                double overridePrice = 0.0;

                isVeg = dish.getBoolean("isVeg");
                String dishType;
                // org.json returns the text "null" for a JSON null, so that case and a literal
                // "null" string are both stored as "none"; a missing key throws and skips the
                // dish.
                if (!dish.getString("type").equalsIgnoreCase("null")){
                     dishType = dish.getString("type");
                }else {
                    dishType = "none";
                }
                int spicyLevel;
                // A missing or non-numeric spiceLevel counts as 0.
                try{
                     spicyLevel = dish.getInt("spiceLevel");
                }catch (Exception e){
                    spicyLevel = 0;
                }
                String dishSubtype;
                if (!dish.getString("subtype").equalsIgnoreCase("null")){
                    dishSubtype = dish.getString("subtype");
                }else{
                    dishSubtype = "none";
                }

                // Any failure, including a missing tags array, appends one default tag; tags
                // already copied before the failure are kept.
                try {
                    JSONArray tagsJson = dish.getJSONArray("tags");
                    for (int ij = 0; ij < tagsJson.length(); ij++) {
                        tags.add(tagsJson.get(ij).toString());
                    }
                }catch (Exception e){
                     tags.add("#Bite Club");
                }

                if (!dish.isNull("averageRating")){
                     averageRating = dish.getDouble("averageRating");
                }
                if (!dish.isNull("numberOfRatings")){
                    numberOfRatings = dish.getInt("numberOfRatings");
                }



                // A missing chef object, chef name, id or image link skips the dish.
                JSONObject chef = dish.getJSONObject("chef");
                chefName = chef.getString("name");
                chefId = chef.getString("id");
                if (!chef.isNull("title")){
                    chefTitle = chef.getString("title");
                }
                chefImageUrl = chef.getString("chefImageLink")+getImageScreenDensity();
                Glide.with(context.getApplicationContext()).load(chefImageUrl).preload();
                // isNull is also true for a missing key, so an absent or null isChef is treated as
                // true.
                if (!chef.isNull("isChef")) {
                    chefIsChef = chef.getBoolean("isChef");
                }else{
                    chefIsChef = true;
                }
                // Both values fall back together: if either is missing, rating and count are both
                // stored as 0.
                try {
                    chefAverageRating = chef.getDouble("averageRating");
                    chefNumberOfRatings = chef.getInt("numberOfRatings");
                }catch (Exception e){
                    chefAverageRating = 0.0;
                    chefNumberOfRatings = 0;
                }



                // The hub comes from SplashActivity.hubId rather than from the response.
                Dish dishObj = new Dish(
                        id,
                        identifier,
                        name,
                        description,
                        portion,
                        cuisine,
                        dishImageUrl,
                        price,
                        overridePrice,
                        isVeg,
                        tags,
                        dateFeatured,
                        averageRating,
                        numberOfRatings,
                        chefId,
                        chefName,
                        chefTitle,
                        chefDescription,
                        chefImageUrl,
                        chefAverageRating,
                        chefNumberOfRatings,
                        chefTotalMealsServed,
                        chefIsChef, SplashActivity.hubId,dishType,dishSubtype,spicyLevel,isFav,priority
                );

                db.insertDish(dishObj);

            } catch (JSONException e) {
                // Only this dish is skipped; the loop goes on with the next element.
                e.printStackTrace();
            }

        }
        // The first helper is closed before the user lookup, and the user found here decides
        // whether favourites are fetched before the menu.
        db.closeDB();
        DBHelper dbHelper = new DBHelper(context.getApplicationContext());
        User user = dbHelper.getCurrentLoggedInUser();
        dbHelper.closeDB();

        if (user!=null){
            callMenuApi("fav");
        }else {
            callMenuApi("menu");
        }

    }
    /**
     * Applies one menu object to stored dishes: for each item it finds the dish row for the menu's
     * hub, date and period and writes stock, cart limit, override price, score and the menu-wide
     * display flags, then deletes that period's dishes the menu does not name. A JSONException
     * anywhere stops the remaining items and the deletion step, while rows already written stay.
     */
    public void updateQuantityAndPriceForDishesInDB(JSONObject menu,Context context){

        DBHelper newdb =new DBHelper(context);




        String dateFeatured;


        ArrayList<String> dishIdList = new ArrayList<>();

        try {
            // validOn is rebuilt from day-month-year with dashes into year, month, day:
            // "AB-CD-EFGH" becomes "ABCDEFGH" and then "EFGHCDAB".
            String tempDate = menu.getString("validOn").replace("-","");
            dateFeatured = tempDate.substring(4,8)+tempDate.substring(2,4)+tempDate.substring(0,2);
            // Spaces become underscores, e.g. "Late Lunch" becomes "Late_Lunch", the same form
            // callMenuApi puts in the URL.
            String periodOfDay = menu.getString("periodOfDay").trim().replaceAll(" ","_");
            String hubObjectId = menu.getString("hub");
            String superTagName=null;
            String superTagBackgroundColor= null;

            JSONArray menuItems = menu.getJSONArray("menuItems");
            for (int j = 0; j < menuItems.length(); j++) {

                JSONObject menuItem = menuItems.getJSONObject(j);
                String dishObjectId = menuItem.getString("dish");
                // availableStock and overridePrice are required; an item without them ends the
                // whole update through the JSONException handler.
                int availableQuantity = menuItem.getInt("availableStock");

                int maximumQuantityAllowedInCart;
                double overridePrice = menuItem.getDouble("overridePrice");
                boolean isPinned;
                // A missing isPinned means not pinned.
                try{
                    isPinned = menuItem.getBoolean("isPinned");
                }catch (Exception e){
                    e.printStackTrace();
                    isPinned = false;
                }

                // A limit of 0 or a missing one lets the cart hold the whole stock: availableStock
                // 7 with maximumAddToCart 0 gives a limit of 7.
                try {
                    if (menuItem.getInt("maximumAddToCart") != 0) {

                        maximumQuantityAllowedInCart = menuItem.getInt("maximumAddToCart");

                    } else {
                        maximumQuantityAllowedInCart = availableQuantity;
                    }
                }catch (Exception e){
                    maximumQuantityAllowedInCart = availableQuantity;
                }
                // Reset for each item so a tag from the previous item is not carried over; if
                // superTag exists but superTagBackground does not, the name is kept and the colour
                // stays null.
                superTagName=null;
                superTagBackgroundColor=null;
                try{
                    superTagName=menuItem.getString("superTag");
                    superTagBackgroundColor=menuItem.getString("superTagBackground");
                }catch (Exception e){}
                // These values are menu-wide but read again for each item, so an empty menuItems
                // array leaves cutoffTime unchanged; any missing flag ends the update through the
                // JSONException handler.
                cutoffTime =menu.getInt("cutOffTime");
                Log.d("CUTOFFMINS",String.valueOf(cutoffTime));
                String buttonText = menu.getString("buttonText");
                boolean hideChefDetails = menu.getBoolean("hideChefDetails");
                boolean hidevegnonveg = menu.getBoolean("hideVegNonveg");
                boolean hideprice =menu.getBoolean("hidePrice");
                boolean hideMinusButton = menu.getBoolean("hideMinusButton");
                boolean allowMultipleItemsInCart = menu.getBoolean("allowMultipleItemsInCart");
                // Every listed id is recorded, found or not; the deletion step below keeps only
                // stored dishes whose id is in this list.
                dishIdList.add(dishObjectId);
                // First looks for a row already tied to this period.
                Dish dish = newdb.getDishByObjectIdAndDateAndHubAndPod(dishObjectId,dateFeatured,hubObjectId,periodOfDay);

                if (dish != null) {

                    // sold-out dishes sink to the bottom, pinned ones go to the top
                    if (availableQuantity==0){
                        // Sold-out is checked first, so a pinned dish with no stock still gets 1;
                        // an in-stock unpinned dish keeps the score it already has.
                        dish.setScore(1);
                    }else {
                        if (isPinned){
                            dish.setScore(50000000);
                        }
                    }


                    dish.setMaximumQuantityAllowedInCart(maximumQuantityAllowedInCart);

                    dish.setPeriodOfDay(periodOfDay);
                    dish.setAvailableQuantity(availableQuantity);
                    dish.setFeaturedDate(dateFeatured);
                    dish.setDishHubId(hubObjectId);
                    dish.setOverridePrice(overridePrice);
                    dish.setCutoffTime(cutoffTime);
                    dish.setButtonText(buttonText);
                    dish.setHideChefDetails(hideChefDetails);
                    dish.setHideVegNonveg(hidevegnonveg);
                    dish.setHidePrice(hideprice);
                    dish.setHideMinusButton(hideMinusButton);
                    dish.setAllowMultipleItemsInCart(allowMultipleItemsInCart);
                    dish.setSuperTag(superTagName);
                    dish.setSuperTagBackgroundColor(superTagBackgroundColor);
                    newdb.updateDish(dish);

                    Log.d("update to db", dish.getName()+" "+dish.getAvailableQuantity()+" "+dish.getPeriodOfDay()+" "+dish.getFeaturedDate());

                } else {

                    // No row for this period, so fall back to the row for this hub and date
                    // regardless of period; when this lookup also finds nothing, the item is
                    // skipped.
                    Dish dishForAllTime = newdb.getDishByObjectIdAndDateAndHub(dishObjectId,dateFeatured,hubObjectId);

                    if (dishForAllTime != null) {
                            // A row that already has another period is given this period's values
                            // and written with insertDishForPreOrder instead of updateDish.
                            if(dishForAllTime.getPeriodOfDay() !=null){
                                dishForAllTime.setAverageRating(dishForAllTime.getAverageRating());
                                dishForAllTime.setDishType(dishForAllTime.getDishType());
                                dishForAllTime.setDishSubType(dishForAllTime.getDishSubType());
                                dishForAllTime.setChefDescription(dishForAllTime.getChefDescription());
                                dishForAllTime.setChefFeaturedImageUrl(dishForAllTime.getChefFeaturedImageUrl());
                                dishForAllTime.setObjectId(dishForAllTime.getObjectId());
                                dishForAllTime.setIdentifier(dishForAllTime.getIdentifier());
                                dishForAllTime.setName(dishForAllTime.getName());
                                if (availableQuantity==0){
                                    dishForAllTime.setScore(1);
                                }else {
                                    if (isPinned){
                                        // Pinned dishes reached through this fallback get 50000,
                                        // lower than the 50000000 given on a direct match.
                                        dishForAllTime.setScore(50000);
                                    }
                                }
                                dishForAllTime.setDescription(dishForAllTime.getDescription());
                                dishForAllTime.setPortion(dishForAllTime.getPortion());
                                dishForAllTime.setCuisine(dishForAllTime.getCuisine());
                                dishForAllTime.setPrice(dishForAllTime.getPrice());
                                dishForAllTime.setTags(dishForAllTime.getTags());
                                dishForAllTime.setNumberOfRatings(dishForAllTime.getNumberOfRatings());
                                dishForAllTime.setIsVeg(dishForAllTime.getIsVeg());
                                dishForAllTime.setImageUrl(dishForAllTime.getImageUrl());
                                dishForAllTime.setChefId(dishForAllTime.getChefId());
                                dishForAllTime.setChefName(dishForAllTime.getChefName());
                                dishForAllTime.setChefTitle(dishForAllTime.getChefTitle());
                                dishForAllTime.setSpicy(dishForAllTime.getSpicy());
                                dishForAllTime.setChefAverageRating(dishForAllTime.getChefAverageRating());
                                dishForAllTime.setChefNumberOfRatings(dishForAllTime.getChefNumberOfRatings());
                                dishForAllTime.setChefTotalMealsServed(dishForAllTime.getChefTotalMealsServed());

                                dishForAllTime.setPeriodOfDay(periodOfDay);
                            dishForAllTime.setAvailableQuantity(availableQuantity);
                            dishForAllTime.setMaximumQuantityAllowedInCart(maximumQuantityAllowedInCart);
                                dishForAllTime.setFeaturedDate(dateFeatured);
                                dishForAllTime.setDishHubId(hubObjectId);
                                dishForAllTime.setChefIsChef(dishForAllTime.getChefIsChef());
                                dishForAllTime.setOverridePrice(overridePrice);
                                dishForAllTime.setCutoffTime(cutoffTime);
                                dishForAllTime.setButtonText(buttonText);
                                dishForAllTime.setHideChefDetails(hideChefDetails);
                                dishForAllTime.setHideVegNonveg(hidevegnonveg);
                                dishForAllTime.setHidePrice(hideprice);
                                dishForAllTime.setHideMinusButton(hideMinusButton);
                                dishForAllTime.setAllowMultipleItemsInCart(allowMultipleItemsInCart);
                                dishForAllTime.setSuperTag(superTagName);
                                dishForAllTime.setIsFav(dishForAllTime.getIsFav());
                                dishForAllTime.setSuperTagBackgroundColor(superTagBackgroundColor);
                                //insert the new Dish
                                newdb.insertDishForPreOrder(dishForAllTime);
                            }else{

                                // A row with no period yet takes this period and is updated in
                                // place.
                                if (availableQuantity==0){
                                    dishForAllTime.setScore(1);
                                }else {
                                    if (isPinned){
                                        dishForAllTime.setScore(50000);
                                    }
                                }
                                dishForAllTime.setPeriodOfDay(periodOfDay);
                                dishForAllTime.setAvailableQuantity(availableQuantity);
                            dishForAllTime.setMaximumQuantityAllowedInCart(maximumQuantityAllowedInCart);
                                dishForAllTime.setFeaturedDate(dateFeatured);
                                dishForAllTime.setDishHubId(hubObjectId);
                                dishForAllTime.setOverridePrice(overridePrice);
                                dishForAllTime.setCutoffTime(cutoffTime);
                                dishForAllTime.setButtonText(buttonText);
                                dishForAllTime.setHideChefDetails(hideChefDetails);
                                dishForAllTime.setHideVegNonveg(hidevegnonveg);
                                dishForAllTime.setHidePrice(hideprice);
                                dishForAllTime.setHideMinusButton(hideMinusButton);
                                dishForAllTime.setAllowMultipleItemsInCart(allowMultipleItemsInCart);
                                dishForAllTime.setSuperTag(superTagName);
                                dishForAllTime.setSuperTagBackgroundColor(superTagBackgroundColor);
                                newdb.updateDish(dishForAllTime);
                            }

                    }

                    }



            }
            // Dishes stored for this period, date and hub but absent from the menu are deleted one
            // by one, each with a fresh helper because newdb was just closed; a null list deletes
            // nothing.
            ArrayList<String> dishInDb = newdb.getDishesForDateAndPeriodAndHub(periodOfDay,dateFeatured,hubObjectId);
            newdb.closeDB();
            if (dishInDb!=null){
                for(String dish_id:dishInDb){
                    if(!dishIdList.contains(dish_id)){
                        newdb = new DBHelper(context);
                        newdb.clearDishesFromDBForRecordNotPresent(dish_id);
                        newdb.closeDB();
                    }
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        newdb.closeDB();

    }

    /**
     * Builds the URL for "dish", "fav" or "menu", queues a GET on the shared Volley queue, and
     * hands the body to the step for that type. The menu request uses v=3 and the others v=4;
     * every URL carries hub, date and the period with spaces turned into underscores.
     */
    private void callMenuApi(final String type){
        String url;
        Log.d("Downloading "+type +" for ",date);

                if (type.equalsIgnoreCase("menu")){
                    url =SplashActivity.serverApiUrl+type+"?hub="+SplashActivity.hubId+"&date="+date+"&v=3&periodOfDay="+category.trim().replaceAll(" ","_");
                }else {
                    // For non-menu types the logged-in user, if any, adds a userId parameter, and
                    // "fav" also asks for isFav=true.
                    DBHelper db = new DBHelper(context.getApplicationContext());
                    User user = db.getCurrentLoggedInUser();
                    db.closeDB();
                    if (user != null && type.equalsIgnoreCase("fav")) {
                        url = SplashActivity.serverApiUrl + "dish?isFav=true&userId=" + user.getObjectId() + "&hub=" + SplashActivity.hubId + "&date=" + date + "&v=4&periodOfDay=" + category.trim().replaceAll(" ", "_");
                    } else if (user != null && type.equalsIgnoreCase("dish")) {
                        url = SplashActivity.serverApiUrl + "dish?userId=" + user.getObjectId() + "&hub=" + SplashActivity.hubId + "&date=" + date + "&v=4&periodOfDay=" + category.trim().replaceAll(" ", "_");
                    } else {
                        // Without a user the type itself becomes the path, e.g. "dish?hub=...".
                        url = SplashActivity.serverApiUrl + type + "?hub=" + SplashActivity.hubId + "&date=" + date + "&v=4&periodOfDay=" + category.trim().replaceAll(" ", "_");
                    }
                }
        Log.d(type, url);


        startTime = System.currentTimeMillis();

        RequestQueue queue = VolleySingleton.getInstance(context.getApplicationContext(), context).getRequestQueue();
        // Clears the whole cache of the shared queue, not only this URL's entry; together with
        // setShouldCache(false) below, each response comes from the network.
        queue.getCache().clear();

        GZipRequest postRequest = new GZipRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        // Measured from startTime, which the latest request of this object set.
                        long apiTime = System.currentTimeMillis() - startTime;

                        Log.d(type+"APITIME", String.valueOf(apiTime));



                        if (type.equalsIgnoreCase("menu")) {

                            try {
                                JSONArray menus = new JSONArray(response.toString());

                                Context contextMenu = context.getApplicationContext();

                                DBHelper dbHelper = new DBHelper(contextMenu);
                                // Counts stored dishes for MainActivity.orderDate, not for this
                                // object's date, so the comparison below uses that day's count.
                                int itemsInDb=dbHelper.getDishCountForDate(MainActivity.orderDate);
                                dbHelper.closeDB();
                                // The "menu" response is applied only when every dish it lists is
                                // already stored. Otherwise dishes are downloaded once more, and that
                                // chain ends with another "menu" call.
                                if(SplashActivity.checkIfAllDishesPresentInDB(menus)){
                                    // Stays 0 until a menu matches; the match adds that menu's
                                    // item count just before the loop ends.
                                    int count=0;


                                    // Applies the first menu whose item count equals itemsInDb and
                                    // stops: with 5 stored dishes and menus of 4 and 5 items, the
                                    // second is applied and menu_size becomes 5.
                                    loop1:for(int j=0;j<menus.length();j++){
                                        JSONObject menuOfTheDay = (JSONObject) menus.get(j);

                                        JSONArray menuItem = menuOfTheDay.getJSONArray("menuItems");
                                        Log.d("DishItemCount = ", String.valueOf(itemsInDb));
                                        Log.d("MenuItemCount = ", String.valueOf(menuItem.length()));
                                        if(itemsInDb==menuItem.length()){
                                            for(int i=0;i<menuItem.length();i++){
                                                count++;
                                            }
                                            Log.d("All Dishes Present","True");
                                            //to update quantity and price for dish

                                            updateQuantityAndPriceForDishesInDB(menus.getJSONObject(j),context);
                                            break loop1;
                                        }else{

                                            //all dishes not present
                                            if(count==0){
                                                // Dishes are requested again only after the last
                                                // menu fails to match, and only once per object;
                                                // menu_size is then set to 0.
                                                if(j==menus.length()-1 && !dishesRequestedAgain) {
                                                    dishesRequestedAgain = true;
                                                    callMenuApi("dish");

                                                }
                                            }
                                        }
                                    }

                                    menu_size=count;
                                }else{
                                    Log.d("AllDishesPresent","false");
                                    if (!dishesRequestedAgain) {
                                        dishesRequestedAgain = true;
                                        callMenuApi("dish");
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("disherror   ", e.toString());
                            }




                        }else if(type.equalsIgnoreCase("dish")){
                            Log.d("JSONArrayDish" + type, response.toString());

                            try {
                                // A dish body that is not a JSON array ends the chain here, with
                                // the error only logged.
                                JSONArray dishes = new JSONArray(response.toString());
                                populateDishesInDB(dishes, date);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("disherror   ", e.toString());
                            }


                        }else{

                            Log.d("JSONArrayDishFavourite" + type, response.toString());
                            try {
                                JSONArray dishes = new JSONArray(response.toString());

                                // The favourites body is read as an array of dish ids.
                                updateDishesInDB(dishes,date,category.trim().replaceAll(" ","_"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("dishFaverror   ", e.toString());
                                // An unreadable favourites body still moves on to the menu, so
                                // stock and prices are applied without favourites.
                                callMenuApi("menu");
                            }

                        }


                    }
                },
                new Response.ErrorListener()
                {
                    // Network and HTTP errors are only logged and no later step is queued, so the
                    // chain stops at the failed request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request sends this single header.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Encoding", "gzip");
                return params;
            }
        };
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * Marks the dishes listed in the favourites response as favourites for this date and hub and
     * gives them a score of twice maxScore, then always queues the menu request. Ids are
     * de-duplicated through the map keys, and an id with no stored row is logged and skipped.
     */
    private void updateDishesInDB(JSONArray dishes,String dateFeatured ,String category){
        DBHelper newdb =new DBHelper(context);
        HashMap<String,Boolean> dishIdMap=new HashMap<>();
        try{
            Log.d("Updating Dishes","Adding Favourite");
            for (int i = 0; i < dishes.length(); i++) {
                Log.d(dishes.getString(i),"true");
                // If reading an element fails, the ids collected so far are still applied.
                dishIdMap.put(dishes.getString(i),true);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // Read only for the count logged below; a null list makes size() throw, which is caught.
        List<Dish> dishlist = newdb.getDishesForDate(dateFeatured);
        newdb.closeDB();

        try{
            Log.d("NumberOfDishesToday",String.valueOf(dishlist.size()));
        }catch(Exception e){
            e.printStackTrace();
        }
        DBHelper dbhelper = new DBHelper(context);
        Iterator it = dishIdMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Boolean> pair = (Map.Entry)it.next();
            Dish dish = new Dish();
            try{
                 // Looked up by id, date and the global hub id regardless of period.
                 dish  = dbhelper.getDishByObjectIdAndDateAndHub(pair.getKey(), dateFeatured, SplashActivity.hubId);
                 if (dish!=null){
                     // favourites rank above every other dish
                     dish.setScore(maxScore*2);
                     dish.setIsFav(true);
                     dbhelper.updateDish(dish);
                 }else{
                     Log.d("FAV", "DISH NOT FOUND IN DB");
                 }
            }catch(Exception e){
            // A failure for one id is logged and the loop moves to the next; this object is not
            // saved.
            dish.setIsFav(false);
            e.printStackTrace();
        }

        }
        dbhelper.closeDB();
        // Runs even when the response held no ids or none matched.
        callMenuApi("menu");

    }

    /**
     * Returns the density bucket name for the Activity's default display. Only exact matches for
     * medium, high and extra-high get their own names; xxhdpi, xxxhdpi, low and in-between
     * densities such as 420 dpi all give "xxhdpi". A context that is not an Activity throws
     * ClassCastException.
     */
    public String getScreenDensity(){

        String density ;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;

        if(densityDpi == DisplayMetrics.DENSITY_MEDIUM){
            density ="mdpi";
        }else
        if(densityDpi == DisplayMetrics.DENSITY_HIGH){
            density ="hdpi";
        }else if(densityDpi == DisplayMetrics.DENSITY_XHIGH){
            density ="xhdpi";
        }else if(densityDpi == DisplayMetrics.DENSITY_XXHIGH){
            density ="xxhdpi";
        }
        else if(densityDpi == DisplayMetrics.DENSITY_XXXHIGH ){
            density ="xxhdpi";
        }
        else{
           density ="xxhdpi";
        }

        return density;
    }

    /**
     * Same bucket choice as getScreenDensity, wrapped as the suffix appended to image links: 240
     * dpi (DENSITY_HIGH) gives "-hdpi.jpg", and any density not listed gives "-xxhdpi.jpg".
     */
    public String getImageScreenDensity(){

        String density ;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;

        if(densityDpi == DisplayMetrics.DENSITY_MEDIUM){
            density ="mdpi";
        }else
        if(densityDpi == DisplayMetrics.DENSITY_HIGH){
            density ="hdpi";
        }else if(densityDpi == DisplayMetrics.DENSITY_XHIGH){
            density ="xhdpi";
        }else if(densityDpi == DisplayMetrics.DENSITY_XXHIGH){
            density ="xxhdpi";
        }
        else if(densityDpi == DisplayMetrics.DENSITY_XXXHIGH ){
            density ="xxhdpi";
        }
        else{
           density ="xxhdpi";
        }

        return "-"+density+".jpg";
    }
}
