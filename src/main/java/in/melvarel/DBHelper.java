/*
 * Keeps the app's local SQLite copy of users, addresses, settings, banners, menu dates, dishes,
 * delivery slots and delivery areas. onCreate builds the eight tables, and onUpgrade rebuilds
 * every table except users. Insert and update methods flatten model objects into ContentValues,
 * and read methods map cursor rows back into new model objects. Each method that returns a list of
 * Dish objects first selects matching row ids and then calls getDish once per id, so every element
 * is a full copy of its row. Login state lives in the users table's is_logged_in flag: insertUser
 * clears it on every other row, and getCurrentLoggedInUser reads the first flagged row. Several
 * list readers return null instead of an empty list when nothing matches, so callers must know
 * which convention the method they use follows.
 */
package in.melvarel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper. When an installed database has a lower version, onUpgrade runs
	 * on the first open and rebuilds the cached tables. Raising this number is therefore what
	 * carries a change in the CREATE statements below to existing installs.
	 */
	private static final int DATABASE_VERSION = 21;
    /**
     * File name of the database in the app's private storage. Changing it makes the helper open a
     * new, empty database, and the old file stays where it is.
     */
    private static final String DATABASE_NAME = "MelvaRelNew.db";
    
    //table users data
    private static final String USERS_TABLE_NAME = "users";
    /**
     * Users and addresses use an AUTOINCREMENT primary key named id, so SQLite assigns the local
     * id and insertUser copies it back into the User. object_id is a separate text identifier
     * supplied by the caller.
     */
    private static final String USERS_COLUMN_ID = "id";
    /**
     * First name, email and phone are declared NOT NULL. insertUser therefore gets -1 from
     * db.insert, and returns false, when any of them is null.
     */
    private static final String USERS_COLUMN_OBJECT_ID = "object_id",
    							USERS_COLUMN_FIRST_NAME = "first_name",
    							USERS_COLUMN_LAST_NAME = "last_name",
    							USERS_COLUMN_EMAIL = "email",
    							USERS_COLUMN_PHONE = "phone_number",
    							USERS_COLUMN_IS_LOGGED_IN = "is_logged_in",
    							USERS_COLUMN_GCM_ID = "gcm_id";
    
    //table addresses data
    private static final String ADDRESSES_TABLE_NAME = "addresses";
    /**
     * The address's own key, which updateAddressForUser matches on. deleteAddress matches on
     * full_address instead.
     */
    private static final String ADDRESSES_COLUMN_ID = "id";
    /**
     * user_id links an address to the local users.id, not to users.object_id.
     * insertAddressForUser, updateAddressForUser and both address readers all take the value from
     * User.getId().
     */
    private static final String ADDRESSES_COLUMN_USER_ID = "user_id",
							    ADDRESSES_COLUMN_FULL_ADDRESS = "full_address",
							    ADDRESSES_COLUMN_LANDMARK = "landmark",
							    ADDRESSES_COLUMN_LOCALITY = "locality",
                                ADDRESSES_COLUMN_TYPE = "address_type";
    
    //table settings data
    private static final String SETTING_TABLE_NAME = "settings";
    /**
     * The settings id is a plain INTEGER with no key or AUTOINCREMENT. insertSettingData copies it
     * from the Setting, so inserting the same id twice creates two rows instead of a conflict.
     */
    private static final String SETTING_COLUMN_ID = "id";
    /**
     * category is stored normalised (trimmed, with spaces turned into underscores) by
     * insertSettingData, and getSettingDataByCategory normalises its argument the same way before
     * matching. The three amount columns are REAL and are read back with getDouble.
     */
    private static final String SETTING_COLUMN_CATEGORY = "category",
    							SETTING_COLUMN_BEGIN_HOUR = "begin_hour",
    							SETTING_COLUMN_BEGIN_MINUTE = "begin_minute",
    							SETTING_COLUMN_END_HOUR = "end_hour",
    							SETTING_COLUMN_END_MINUTE = "end_minute",
    							SETTING_COLUMN_PRIORITY = "priority",
    							SETTING_COLUMN_DISPLAY_ORDER = "display_order",
    							SETTING_COLUMN_DATE = "date",
    							SETTING_COLUMN_IS_OPEN = "is_open",
    							SETTING_COLUMN_MINIMUM_ORDER_AMOUNT_TO_AVOID_DELIVERY_CHARGE = "moatadc",
    							SETTING_COLUMN_MINIMUM_ORDER_AMOUNT = "moa",
    							SETTING_COLUMN_DELIVERY_CHARGE = "delivery_charge";
    
    //table banner data
    private static final String BANNER_TABLE_NAME = "banner";
    /**
     * As with settings, the banner and menu_dates ids are plain INTEGER columns filled from the
     * model, with no uniqueness rule.
     */
    private static final String BANNER_COLUMN_ID = "id";
    private static final String BANNER_COLUMN_LINK = "link";
    
    //table menu dates data
    private static final String MENU_DATES_TABLE_NAME = "menu_dates";
    /**
     * menu_dates.date is matched by plain equality in getValidCategoriesForDate, so the stored
     * text and the caller's argument must use the same format.
     */
    private static final String MENU_DATES_COLUMN_ID = "id";
    /**
     * categories holds one comma-separated text per row; getValidCategoriesForDate splits it on
     * commas and getMenuDatesWithCategories returns it unsplit.
     */
    private static final String MENU_DATES_COLUMN_CATEGORIES = "categories",
    							MENU_DATES_COLUMN_DATE = "date";
    
    
    //table dishes data
    private static final String DISHES_TABLE_NAME = "dishes";
    /**
     * The autoincremented local key used by getDish, updateDish and every id-based list reader.
     * object_id is not unique: the lookup methods narrow it with date_featured, hub_id and
     * period_of_day, and clearDishesFromDBForRecordNotPresent removes all rows sharing it.
     */
    private static final String DISHES_COLUMN_ID = "id";
    /**
     * Thirteen dish columns are NOT NULL in CREATE_TABLE_DISHES: object id, identifier, date,
     * name, is_veg, is_fav, cuisine, image, price, override price, chef name, chef id and chef
     * image. If the Dish leaves any of them null, db.insert returns -1 and the insert methods
     * return false.
     */
    private static final String DISHES_COLUMN_OBJECT_ID = "object_id",
    							DISHES_COLUMN_IDENTIFIER = "identifier",
								DISHES_COLUMN_NAME = "name",
								DISHES_COLUMN_DESCRIPTION = "description",
								DISHES_COLUMN_PORTION = "portion",
								DISHES_COLUMN_CUISINE = "cuisine",
								DISHES_COLUMN_PRICE = "price",
								DISHES_COLUMN_OVERRIDE_PRICE = "override_price",
								DISHES_COLUMN_TAGS = "tags",
								DISHES_COLUMN_AVERAGE_RATING = "average_rating",
								DISHES_COLUMN_NUMBER_OF_RATINGS = "number_of_ratings",
								DISHES_COLUMN_IS_VEG = "is_veg",
								DISHES_COLUMN_IS_FAV = "is_fav",
								DISHES_COLUMN_IMAGE = "dish_image",
								DISHES_COLUMN_SCORE = "dish_score",
								DISHES_COLUMN_CHEF_NAME = "chef_name",
								DISHES_COLUMN_CHEF_ID = "chef_id",
								DISHES_COLUMN_CHEF_DESCRIPTION = "chef_description",
								DISHES_COLUMN_CHEF_TITLE = "chef_title",
								DISHES_COLUMN_CHEF_FEATURED_IMAGE = "chef_featured_image",
								DISHES_COLUMN_CHEF_AVERAGE_RATING = "chef_average_rating",
								DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS = "chef_number_of_ratings",
								DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED = "chef_total_meals_served",
								DISHES_COLUMN_CHEF_IS_CHEF = "chef_is_chef",
								DISHES_COLUMN_HUB_ID = "hub_id",
								DISHES_COLUMN_DISH_TYPE = "type",
	   							DISHES_COLUMN_DISH_SUB_TYPE = "subtype",
	   							DISHES_COLUMN_PERIOD_OF_DAY = "period_of_day",
	   							DISHES_COLUMN_AVAILABLE_QUANTITY = "available_quantity",
	   							DISHES_COLUMN_DATE_FEATURED = "date_featured",
	   							DISHES_COLUMN_SUPER_TAG = "super_tag",
	   							DISHES_COLUMN_SUPER_TAG_BG = "super_tag_color",
	   							DISHES_COLUMN_SPICY = "spicy",
								DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART = "max_in_cart",
								DISHES_COLUMN_HIDE_CHEF_DETAILS = "hide_chef_details",
								DISHES_COLUMN_HIDE_VEG_NONVEG = "hide_veg_nonveg",
								DISHES_COLUMN_HIDE_PRICE = "hide_price",
								DISHES_COLUMN_HIDE_MINUS_BUTTON = "hide_minus_button",
	                            DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART = "allow_multiple_items_in_cart",
	                            DISHES_COLUMN_CUTOFF_TIME = "cutoff_time",
	                            DISHES_COLUMN_BUTTON_TEXT = "button_text";
    
    //table delivery slots data
    private static final String DELIVERY_SLOTS_TABLE_NAME = "delivery_slots";
    /**
     * Slots keep their start and end as separate hour and minute integers.
     * getDeliverySlotsForPeriod sorts on the begin pair, and getCategoryStartTimeInMins reads only
     * begin_hour.
     */
    private static final String DELIVERY_SLOTS_COLUMN_ID = "id";
    /**
     * A slot's object_id may be null, but its four time fields and period_of_day are NOT NULL.
     */
    private static final String DELIVERY_SLOTS_COLUMN_OBJECT_ID = "object_id",
    								DELIVERY_SLOTS_COLUMN_BEGIN_HOUR = "begin_hour",
    								DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE = "begin_minute",
    								DELIVERY_SLOTS_COLUMN_END_HOUR = "end_hour",
    								DELIVERY_SLOTS_COLUMN_END_MINUTE = "end_minute",
    								DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY = "period_of_day";

    //table delivery areas data
    private static final String DELIVERY_AREAS_TABLE_NAME = "delivery_areas";
    /**
     * Delivery areas are listed ordered by name and looked up by exact name; every column except
     * id is NOT NULL.
     */
    private static final String DELIVERY_AREAS_COLUMN_ID = "id";
    private static final String DELIVERY_AREAS_COLUMN_OBJECT_ID = "object_id",
    								DELIVERY_AREAS_COLUMN_NAME = "name",
    								DELIVERY_AREAS_COLUMN_IDENTIFIER = "identifier",
    								DELIVERY_AREAS_COLUMN_CITY = "city",
    								DELIVERY_AREAS_COLUMN_STATE = "state";

    //table settings create statements
    private static final String CREATE_TABLE_SETTING =
            "CREATE TABLE IF NOT EXISTS " + SETTING_TABLE_NAME + " (" +
            SETTING_COLUMN_ID + " INTEGER, " +
            SETTING_COLUMN_CATEGORY + " TEXT NOT NULL, " +
            SETTING_COLUMN_DISPLAY_ORDER + " INTEGER NOT NULL, " +
            SETTING_COLUMN_PRIORITY + " INTEGER NOT NULL, " +
            SETTING_COLUMN_BEGIN_HOUR + " INTEGER NOT NULL, " +
            SETTING_COLUMN_END_HOUR + " INTEGER NOT NULL, " +
            SETTING_COLUMN_END_MINUTE + " INTEGER NOT NULL, " +
            SETTING_COLUMN_IS_OPEN + " INTEGER NOT NULL, " +
            SETTING_COLUMN_MINIMUM_ORDER_AMOUNT_TO_AVOID_DELIVERY_CHARGE + " REAL NOT NULL, " +
            SETTING_COLUMN_DELIVERY_CHARGE + " REAL NOT NULL, " +
            SETTING_COLUMN_MINIMUM_ORDER_AMOUNT + " REAL NOT NULL, " +
            SETTING_COLUMN_DATE + " TEXT NOT NULL, " +
            SETTING_COLUMN_BEGIN_MINUTE + " INTEGER NOT NULL);";
    
    //table banner create statement
    private static final String CREATE_TABLE_BANNER =
            "CREATE TABLE IF NOT EXISTS " + BANNER_TABLE_NAME + " (" +
             BANNER_COLUMN_ID + " INTEGER, " +
             BANNER_COLUMN_LINK + " TEXT NOT NULL" + ");";
    
    //table menu dates create statement
    private static final String CREATE_TABLE_MENU_DATES =
            "CREATE TABLE IF NOT EXISTS " + MENU_DATES_TABLE_NAME + " (" +
    		 MENU_DATES_COLUMN_ID + " INTEGER, " +
    		 MENU_DATES_COLUMN_CATEGORIES + " TEXT NOT NULL, " +
             MENU_DATES_COLUMN_DATE + " TEXT NOT NULL" + ");";
    
    //table users create statement
    private static final String CREATE_TABLE_USERS =
            "CREATE TABLE IF NOT EXISTS " + USERS_TABLE_NAME + " (" +
    		 USERS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		 USERS_COLUMN_OBJECT_ID + " TEXT, " +
    		 USERS_COLUMN_FIRST_NAME + " TEXT NOT NULL, " +
    		 USERS_COLUMN_LAST_NAME + " TEXT, " +
    		 USERS_COLUMN_EMAIL + " TEXT NOT NULL, " +
    		 USERS_COLUMN_PHONE + " TEXT NOT NULL, " +
    		 USERS_COLUMN_GCM_ID + " TEXT, " +
      		 USERS_COLUMN_IS_LOGGED_IN + " INTEGER NOT NULL" +
            ");";
    
 
    //table addresses create statement
    private static final String CREATE_TABLE_ADDRESSES =
            "CREATE TABLE IF NOT EXISTS " + ADDRESSES_TABLE_NAME + " (" +
             ADDRESSES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		 ADDRESSES_COLUMN_USER_ID + " INTEGER NOT NULL, " +
             ADDRESSES_COLUMN_FULL_ADDRESS + " TEXT NOT NULL, " +
             ADDRESSES_COLUMN_LANDMARK + " TEXT, " +
             ADDRESSES_COLUMN_TYPE + " TEXT, " +
             ADDRESSES_COLUMN_LOCALITY + " TEXT NOT NULL" +
            ");";
   
  //table dishes create statement
  private static final String CREATE_TABLE_DISHES =
          "CREATE TABLE IF NOT EXISTS " + DISHES_TABLE_NAME + " (" +
           DISHES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
           DISHES_COLUMN_DATE_FEATURED + " TEXT NOT NULL, " +
           DISHES_COLUMN_OBJECT_ID + " TEXT NOT NULL, " +
           DISHES_COLUMN_IDENTIFIER + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_NAME + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_DESCRIPTION + " TEXT, " +
  		   DISHES_COLUMN_PORTION + " TEXT, " +
  		   DISHES_COLUMN_IS_VEG + " INTEGER NOT NULL, " +
  		   DISHES_COLUMN_IS_FAV + " INTEGER NOT NULL, " +
  		   DISHES_COLUMN_CUISINE + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_IMAGE + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_SCORE + " INTEGER, " +
  		   DISHES_COLUMN_PRICE + " REAL NOT NULL, " +
  		   DISHES_COLUMN_OVERRIDE_PRICE + " REAL NOT NULL, " +
  		   DISHES_COLUMN_TAGS + " TEXT, " +
  		   DISHES_COLUMN_AVERAGE_RATING + " REAL, " +
  		   DISHES_COLUMN_NUMBER_OF_RATINGS + " INTEGER, " +
  		   DISHES_COLUMN_CHEF_NAME + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_CHEF_ID + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_CHEF_DESCRIPTION + " TEXT, " +
  		   DISHES_COLUMN_CHEF_TITLE + " TEXT, " +
  		   DISHES_COLUMN_CHEF_FEATURED_IMAGE + " TEXT NOT NULL, " +
  		   DISHES_COLUMN_CHEF_AVERAGE_RATING + " REAL, " +
  		   DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS + " INTEGER, " +
  		   DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED + " INTEGER, " +
  		   DISHES_COLUMN_CHEF_IS_CHEF + " INTEGER, " +
  		   DISHES_COLUMN_PERIOD_OF_DAY + " TEXT, " +
  		   DISHES_COLUMN_AVAILABLE_QUANTITY + " INTEGER, " +
  		   DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART + " INTEGER, " +
  		   DISHES_COLUMN_DISH_TYPE + " TEXT, " +
  		   DISHES_COLUMN_DISH_SUB_TYPE + " TEXT, " +
           DISHES_COLUMN_SUPER_TAG + " TEXT, " +
           DISHES_COLUMN_SUPER_TAG_BG + " TEXT, " +
           DISHES_COLUMN_SPICY + " INTEGER, " +
		   DISHES_COLUMN_HIDE_CHEF_DETAILS + " INTEGER, " +
		   DISHES_COLUMN_HIDE_MINUS_BUTTON + " INTEGER, " +
		   DISHES_COLUMN_HIDE_PRICE + " INTEGER, " +
           DISHES_COLUMN_HIDE_VEG_NONVEG + " INTEGER, " +
           DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART + " INTEGER, " +
           DISHES_COLUMN_CUTOFF_TIME + " INTEGER, " +
           DISHES_COLUMN_BUTTON_TEXT + " TEXT, " +
		   DISHES_COLUMN_HUB_ID + " TEXT);";
  
	//table delivery slots create statement
  private static final String CREATE_TABLE_DELIVERY_SLOTS =
          "CREATE TABLE " + DELIVERY_SLOTS_TABLE_NAME + " (" +
           DELIVERY_SLOTS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
           DELIVERY_SLOTS_COLUMN_OBJECT_ID + " TEXT, " +
           DELIVERY_SLOTS_COLUMN_BEGIN_HOUR + " INTEGER NOT NULL, " +
           DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE + " INTEGER NOT NULL, " +
           DELIVERY_SLOTS_COLUMN_END_HOUR + " INTEGER NOT NULL, " +
           DELIVERY_SLOTS_COLUMN_END_MINUTE + " INTEGER NOT NULL, " +
           DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY + " TEXT NOT NULL" +
          ");";

    //table delivery areas create statement
    private static final String CREATE_TABLE_DELIVERY_AREAS =
          "CREATE TABLE " + DELIVERY_AREAS_TABLE_NAME + " (" +
           DELIVERY_AREAS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
           DELIVERY_AREAS_COLUMN_OBJECT_ID + " TEXT NOT NULL, " +
           DELIVERY_AREAS_COLUMN_NAME + " TEXT NOT NULL, " +
           DELIVERY_AREAS_COLUMN_IDENTIFIER + " TEXT NOT NULL, " +
           DELIVERY_AREAS_COLUMN_CITY + " TEXT NOT NULL, " +
           DELIVERY_AREAS_COLUMN_STATE + " TEXT NOT NULL" +
          ");";

    /*
     * constructor
     */
    public DBHelper(Context context) {
        // No CursorFactory is passed, so queries return the default SQLite cursors. The file is
        // opened lazily, on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Run by SQLiteOpenHelper when the file has no schema yet, and called again by onUpgrade after
     * it has dropped tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The users through dishes statements use CREATE TABLE IF NOT EXISTS. That lets onUpgrade
        // call this method while the users table it did not drop still exists.
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_SETTING);
        db.execSQL(CREATE_TABLE_BANNER);
        db.execSQL(CREATE_TABLE_MENU_DATES);
        db.execSQL(CREATE_TABLE_ADDRESSES);
        // No table references another by foreign key, so the order of these statements does not
        // matter for creation.
        db.execSQL(CREATE_TABLE_DISHES);
        // The delivery slot and delivery area statements have no IF NOT EXISTS. This method
        // therefore succeeds only while those two tables are absent, which holds on first creation
        // and right after the drops in onUpgrade.
        db.execSQL(CREATE_TABLE_DELIVERY_SLOTS);
        db.execSQL(CREATE_TABLE_DELIVERY_AREAS);
    }

    /**
     * The same rebuild runs whatever the old and new version numbers are: every cached table
     * except users is discarded and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //drop old data tables and create fresh
        db.execSQL("DROP TABLE IF EXISTS " + DISHES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BANNER_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MENU_DATES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DELIVERY_SLOTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DELIVERY_AREAS_TABLE_NAME);
        // Addresses are dropped along with the cached tables, so saved addresses are gone after an
        // upgrade. The users rows survive because users is never dropped here.
        db.execSQL("DROP TABLE IF EXISTS " + ADDRESSES_TABLE_NAME);
        // Recreates the dropped tables; the users statement is skipped by its IF NOT EXISTS.
        onCreate(db);
    }

    /*
     * CRUD Operations
     */

    /* create related operations */
    
    //user
    public boolean insertUser(User user) {
        // Inserts the user already flagged as logged in. On success it writes the new row id into
        // the User and clears the flag on every other row, so this row is the only flagged one
        // when the method returns true. When db.insert reports -1, it returns false and changes
        // nothing else.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USERS_COLUMN_OBJECT_ID, user.getObjectId());
        values.put(USERS_COLUMN_FIRST_NAME, user.getFirstName());
        values.put(USERS_COLUMN_LAST_NAME, user.getLastName());
        values.put(USERS_COLUMN_EMAIL, user.getEmail());
        values.put(USERS_COLUMN_PHONE, user.getPhoneNumber());
        // ContentValues stores the boolean true as 1 in the INTEGER column, which is the value
        // getCurrentLoggedInUser selects on.
        values.put(USERS_COLUMN_IS_LOGGED_IN, true);
        values.put(USERS_COLUMN_GCM_ID, user.getGcmId());

        // db.insert returns the new AUTOINCREMENT id, or -1 instead of throwing when SQLite
        // rejects the row, for example when email is null.
        long id = db.insert(USERS_TABLE_NAME, null, values);

        if (id != -1) {
            // The id must be set before the log-out update, because setAllOtherUsersAsLoggedOut
            // excludes rows by user.getId(). With the old id value, the new row itself would not
            // be excluded and would be cleared too.
            user.setId((int) id);
            setAllOtherUsersAsLoggedOut(user);
            return true;
        } else {
            return false;
        }
    }
    
    //setting
    public boolean insertSettingData(Setting s) {
        // Writes one settings row using the id carried by the Setting; getSettingDataByCategory
        // later finds it through its normalised category.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(SETTING_COLUMN_ID, s.getId());
        //remove the spaces and give string with under score
        String categoryTrimmed = s.getCategory().trim().replaceAll(" ", "_");
        // For example, " Late Night " is stored as "Late_Night". Only plain space characters are
        // replaced, and each one separately, so "Late  Night" becomes "Late__Night".
        values.put(SETTING_COLUMN_CATEGORY, categoryTrimmed);
        values.put(SETTING_COLUMN_BEGIN_HOUR, s.getBeginHour());
        values.put(SETTING_COLUMN_BEGIN_MINUTE, s.getBeginMinute());
        values.put(SETTING_COLUMN_END_HOUR, s.getEndHour());
        values.put(SETTING_COLUMN_END_MINUTE, s.getEndMinute());
        values.put(SETTING_COLUMN_PRIORITY, s.getPriority());
        values.put(SETTING_COLUMN_DISPLAY_ORDER, s.getDisplayOrder());
        values.put(SETTING_COLUMN_DATE, s.getDate());
        // The boolean is turned into 1 or 0 here; both readers map 1 to open and 0 to closed.
        values.put(SETTING_COLUMN_IS_OPEN, s.isOpen ? 1 : 0);
        values.put(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT, s.getMinimumOrderAmount());
        // The two minimum-amount values and the delivery charge go into REAL NOT NULL columns.
        values.put(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT_TO_AVOID_DELIVERY_CHARGE, s
                .getMinimumOrderAmountToAvoidDeliveryCharge());
        values.put(SETTING_COLUMN_DELIVERY_CHARGE, s.getDeliveryCharge());

        db.insert(SETTING_TABLE_NAME, null, values);
        Log.d("Setting", "Inserted");
        return true;
    }
    
   //banner
    public boolean insertBanners(Banner b) {
        // Stores the banner link under the id from the Banner. getBanners later returns only the
        // links.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(BANNER_COLUMN_ID, b.getId());
        values.put(BANNER_COLUMN_LINK, b.getLink());

        db.insert(BANNER_TABLE_NAME, null, values);
        Log.d("Banners", "Inserted");
        return true;
    }
    
    //menu dates
    public boolean insertMenuDates(MDates m) {
        // Stores one date with its comma-separated categories text. The same date may be stored
        // more than once, in which case getValidCategoriesForDate merges the categories of all
        // such rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(MENU_DATES_COLUMN_ID, m.getId());
        values.put(MENU_DATES_COLUMN_DATE, m.getDate()); 
        values.put(MENU_DATES_COLUMN_CATEGORIES, m.getCategories());
        
        db.insert(MENU_DATES_TABLE_NAME, null, values);
        Log.d("MENU_DATES", "Inserted");
        return true;
    }
   
    //delivery slots
    public boolean insertDeliverySlot(DeliverySlot deliverySlot) {
        // Inserts a slot and reports whether SQLite accepted it. A -1 from db.insert, for example
        // when period_of_day is null against its NOT NULL column, gives false.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(DELIVERY_SLOTS_COLUMN_OBJECT_ID, deliverySlot.getObjectId());
        values.put(DELIVERY_SLOTS_COLUMN_BEGIN_HOUR, deliverySlot.getBeginHour());
        values.put(DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE, deliverySlot.getBeginMinute());
        values.put(DELIVERY_SLOTS_COLUMN_END_HOUR, deliverySlot.getEndHour());
        values.put(DELIVERY_SLOTS_COLUMN_END_MINUTE, deliverySlot.getEndMinute());
        values.put(DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY, deliverySlot.getPeriodOfDay());

        long id = db.insert(DELIVERY_SLOTS_TABLE_NAME, null, values);

        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    //dishes
    public boolean insertDish(Dish dish) {
        // Writes one dish row from the Dish and returns true when SQLite assigns a row id.
        // period_of_day, available_quantity, max_in_cart, the super tag pair, the hide_* flags,
        // allow_multiple_items_in_cart, cutoff_time and button_text are not among the values, so
        // they are left NULL in the new row. insertDishForPreOrder writes the first three of
        // those; updateDish writes all of them.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Tags are flattened into one text with ", " between items, the same separator the dish
        // readers split on. For example, ["Spicy", "Gluten free"] becomes "Spicy, Gluten free",
        // and an empty list becomes an empty string. getTags() must return a non-null list, since
        // it is iterated directly.
        List<String> tagList = dish.getTags();
        StringBuilder tagsBuilder = new StringBuilder();
        for(String tag : tagList){
        	tagsBuilder.append(tag);
        	// The separator is appended after every tag whose position, as found by indexOf, is
        	// not the last index of the list.
        	if(tagList.indexOf(tag) != tagList.size() - 1){
        		tagsBuilder.append(", ");
        	}
        }
        String tags = tagsBuilder.toString();
        
        // object_id, date_featured and hub_id are the keys the lookup methods later match on, so
        // they must be filled consistently for a dish to be found again.
        values.put(DISHES_COLUMN_OBJECT_ID, dish.getObjectId());
        values.put(DISHES_COLUMN_IDENTIFIER, dish.getIdentifier());
        values.put(DISHES_COLUMN_DATE_FEATURED, dish.getFeaturedDate());
        values.put(DISHES_COLUMN_NAME, dish.getName());
        values.put(DISHES_COLUMN_DESCRIPTION, dish.getDescription());
        values.put(DISHES_COLUMN_PORTION, dish.getPortion());
        values.put(DISHES_COLUMN_CUISINE, dish.getCuisine());
        values.put(DISHES_COLUMN_PRICE, dish.getPrice());
        values.put(DISHES_COLUMN_OVERRIDE_PRICE, dish.getOverridePrice());
        values.put(DISHES_COLUMN_TAGS, tags);
        values.put(DISHES_COLUMN_AVERAGE_RATING, dish.getAverageRating());
        values.put(DISHES_COLUMN_NUMBER_OF_RATINGS, dish.getNumberOfRatings());
        // getIsVeg and getIsFav go into NOT NULL INTEGER columns; the readers treat 0 as false and
        // any other value as true.
        values.put(DISHES_COLUMN_IS_VEG, dish.getIsVeg());
        values.put(DISHES_COLUMN_IS_FAV, dish.getIsFav());
        values.put(DISHES_COLUMN_IMAGE, dish.getImageUrl());
        values.put(DISHES_COLUMN_SCORE, dish.getScore());
        values.put(DISHES_COLUMN_CHEF_NAME, dish.getChefName());
        values.put(DISHES_COLUMN_CHEF_ID, dish.getChefId());
        values.put(DISHES_COLUMN_CHEF_DESCRIPTION, dish.getChefDescription());
        values.put(DISHES_COLUMN_CHEF_TITLE, dish.getChefTitle());
        values.put(DISHES_COLUMN_CHEF_FEATURED_IMAGE, dish.getChefFeaturedImageUrl());
        values.put(DISHES_COLUMN_CHEF_AVERAGE_RATING, dish.getChefAverageRating());
        values.put(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS, dish.getChefNumberOfRatings());
        values.put(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED, dish.getChefTotalMealsServed());
        values.put(DISHES_COLUMN_CHEF_IS_CHEF, dish.getChefIsChef());
        values.put(DISHES_COLUMN_HUB_ID, dish.getDishHubId());
        values.put(DISHES_COLUMN_DISH_TYPE, dish.getDishType());
        values.put(DISHES_COLUMN_SPICY, dish.getSpicy());
        values.put(DISHES_COLUMN_DISH_SUB_TYPE, dish.getDishSubType());
        
        Log.d("InsertedDish", dish.getName());
                
        // db.insert turns a constraint failure into -1 instead of an exception, and the check
        // below maps that to false.
        long id = db.insert(DISHES_TABLE_NAME, null, values);

        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }

    //address for user
    public boolean insertAddressForUser(User user, Address address) {
        // Links the address to the user's local id, so the User must carry the id that insertUser
        // set or getUser read.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(ADDRESSES_COLUMN_USER_ID, user.getId());
        values.put(ADDRESSES_COLUMN_FULL_ADDRESS, address.getFullAddress());
        values.put(ADDRESSES_COLUMN_LANDMARK, address.getLandmark());
        values.put(ADDRESSES_COLUMN_LOCALITY, address.getLocality());
        // A missing type is stored as the literal "Unspecified", so rows written here never have a
        // NULL address_type.
        if(address.getAddressType() != null){
            values.put(ADDRESSES_COLUMN_TYPE, address.getAddressType());
        } else {
            values.put(ADDRESSES_COLUMN_TYPE, "Unspecified");
        }
        // The id db.insert returns is not stored on the Address, so updateAddressForUser needs an
        // Address that was read back with its id.
        db.insert(ADDRESSES_TABLE_NAME, null, values);
        Log.d("Inserted", "true");
        return true;
    }
    

    /* read operations */
    
    //user
    public User getUser(long id) {
        // Looks up one user by local id and builds a User that includes its addresses; returns
        // null when no row has that id.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + USERS_TABLE_NAME + " WHERE " + USERS_COLUMN_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);

        User user = null;
        // id is the primary key, so at most one row matches and only the first row is read. Both
        // branches close the cursor before returning.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            user = new User();
            user.setId(c.getInt(c.getColumnIndex(USERS_COLUMN_ID)));
            user.setObjectId(c.getString(c.getColumnIndex(USERS_COLUMN_OBJECT_ID)));
            user.setFirstName(c.getString(c.getColumnIndex(USERS_COLUMN_FIRST_NAME)));
            user.setLastName(c.getString(c.getColumnIndex(USERS_COLUMN_LAST_NAME)));
            user.setEmail(c.getString(c.getColumnIndex(USERS_COLUMN_EMAIL)));
            user.setPhoneNumber(c.getString(c.getColumnIndex(USERS_COLUMN_PHONE)));
            // Any non-zero flag counts as logged in, matching the 1 that insertUser and updateUser
            // store for true.
            int numberForLoggedInStatus = c.getInt(c.getColumnIndex(USERS_COLUMN_IS_LOGGED_IN));
            if (numberForLoggedInStatus == 0) {
                user.setIsLoggedIn(false);
            } else {
                user.setIsLoggedIn(true);
            }
            // Loading addresses runs a second query on the same database while this cursor is
            // still open. getAllAddressesForUser needs only the id set above.
            user.setAddresses(getAllAddressesForUser(user));
            // The gcm_id read is wrapped in try/catch, so a failure here is printed and the user
            // is still returned, without that value.
            try {
                user.setGcmId(c.getString(c.getColumnIndex(USERS_COLUMN_GCM_ID)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            c.close();
        } else {
            c.close();
        }
        return user;
    }
    
    //user
    public User getCurrentLoggedInUser() {
        // Finds the first row with is_logged_in = 1 and reloads it in full through getUser, which
        // also fetches its addresses. Returns null when no user is flagged. If several rows were
        // flagged, which one comes first is up to SQLite, since the query has no ORDER BY.
        SQLiteDatabase db = this.getReadableDatabase();

        //query to return some rows
        String selectQuery = "SELECT " + USERS_COLUMN_ID + " FROM " + USERS_TABLE_NAME + " WHERE " + USERS_COLUMN_IS_LOGGED_IN + " = 1";

        Cursor c = db.rawQuery(selectQuery, null);

        User user = null;
        if (c != null && c.getCount() > 0) {
            //get value from first row
            c.moveToFirst();
            int userId = c.getInt(c.getColumnIndex(USERS_COLUMN_ID));
            // The id cursor is closed before getUser opens its own query.
            c.close();
            user = getUser(userId);
        } else {
            c.close();
        }
        return user;
    }
    
    //setting
    public Setting getSettingDataByCategory(String categoryName) {

        // Returns the first settings row whose category equals the normalised argument, or null
        // when none matches. categoryName must not be null, since trim is called on it.
        SQLiteDatabase db = this.getReadableDatabase();

        //replace any white space with _
        String categorySearched = categoryName.trim().replaceAll(" ", "_");
        // Normalising with the same trim and replaceAll as insertSettingData is what lets "Late
        // Night" find the row stored as "Late_Night". The result is bound as a parameter, not
        // concatenated.
        String selectQuery = "SELECT * FROM " + SETTING_TABLE_NAME + " WHERE "
                + SETTING_COLUMN_CATEGORY + " = ?";
        Log.d("query", selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{categorySearched});
        Setting setting = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            Log.d("cursor", String.valueOf(c.getCount()));
            setting = new Setting();
            setting.setId(c.getInt(c.getColumnIndex(SETTING_COLUMN_ID)));
            setting.setCategory(c.getString(c.getColumnIndex(SETTING_COLUMN_CATEGORY)));
            setting.setBeginHour(c.getInt(c.getColumnIndex(SETTING_COLUMN_BEGIN_HOUR)));
            setting.setBeginMinute(c.getInt(c.getColumnIndex(SETTING_COLUMN_BEGIN_MINUTE)));
            setting.setEndHour(c.getInt(c.getColumnIndex(SETTING_COLUMN_END_HOUR)));
            setting.setEndMinute(c.getInt(c.getColumnIndex(SETTING_COLUMN_END_MINUTE)));
            setting.setPriority(c.getInt(c.getColumnIndex(SETTING_COLUMN_PRIORITY)));
            setting.setDisplayOrder(c.getInt(c.getColumnIndex(SETTING_COLUMN_DISPLAY_ORDER)));
            setting.setDate(c.getString(c.getColumnIndex(SETTING_COLUMN_DATE)));
            // Values other than 1 and 0 call neither setter, which leaves the Setting's own
            // default for isOpen.
            if (c.getInt(c.getColumnIndex(SETTING_COLUMN_IS_OPEN)) == 1) {
                setting.setIsOpen(true);
            }
            if (c.getInt(c.getColumnIndex(SETTING_COLUMN_IS_OPEN)) == 0) {
                setting.setIsOpen(false);
            }
            setting.setMinimumOrderAmount(c.getDouble(c
                    .getColumnIndex(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT)));
            setting.setMinimumOrderAmountToAvoidDeliveryCharge(c.getDouble(c
                    .getColumnIndex(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT_TO_AVOID_DELIVERY_CHARGE)));
            setting.setDeliveryCharge(c.getDouble(c
                    .getColumnIndex(SETTING_COLUMN_DELIVERY_CHARGE)));
            c.close();
        } else {
            c.close();
            Log.d("return", "null");
        }
        return setting;
    }
    
    //setting
    public ArrayList<Setting> getSettingData() {

        // Reads every settings row into Setting objects, with the same column mapping as
        // getSettingDataByCategory.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + SETTING_TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);
        ArrayList<Setting> settingList = new ArrayList<Setting>();
        // moveToFirst is false on an empty result, which selects the branch that returns null.
        if (c.moveToFirst()) {
            do {
                Setting setting = new Setting();
                setting.setId(c.getInt(c.getColumnIndex(SETTING_COLUMN_ID)));
                setting.setCategory(c.getString(c.getColumnIndex(SETTING_COLUMN_CATEGORY)));
                setting.setBeginHour(c.getInt(c.getColumnIndex(SETTING_COLUMN_BEGIN_HOUR)));
                setting.setBeginMinute(c.getInt(c.getColumnIndex(SETTING_COLUMN_BEGIN_MINUTE)));
                setting.setEndHour(c.getInt(c.getColumnIndex(SETTING_COLUMN_END_HOUR)));
                setting.setEndMinute(c.getInt(c.getColumnIndex(SETTING_COLUMN_END_MINUTE)));
                setting.setPriority(c.getInt(c.getColumnIndex(SETTING_COLUMN_PRIORITY)));
                setting.setDisplayOrder(c.getInt(c.getColumnIndex(SETTING_COLUMN_DISPLAY_ORDER)));
                setting.setDate(c.getString(c.getColumnIndex(SETTING_COLUMN_DATE)));
                if (c.getInt(c.getColumnIndex(SETTING_COLUMN_IS_OPEN)) == 1) {
                    setting.setIsOpen(true);
                }
                if (c.getInt(c.getColumnIndex(SETTING_COLUMN_IS_OPEN)) == 0) {
                    setting.setIsOpen(false);
                }
                setting.setMinimumOrderAmount(c.getDouble(c
                        .getColumnIndex(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT)));
                setting.setMinimumOrderAmountToAvoidDeliveryCharge(c.getDouble(c
                        .getColumnIndex(SETTING_COLUMN_MINIMUM_ORDER_AMOUNT_TO_AVOID_DELIVERY_CHARGE)));
                setting.setDeliveryCharge(c.getDouble(c
                        .getColumnIndex(SETTING_COLUMN_DELIVERY_CHARGE)));
                settingList.add(setting);
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            // An empty table yields null, not an empty list, so callers must check before
            // iterating.
            settingList = null;
        }
        return settingList;
    }
    
    //banner
    public ArrayList<String> getBanners() {

        // Collects the link of every banner row, in whatever order SQLite returns them since the
        // query has no ORDER BY; returns null when the table is empty.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT " + BANNER_COLUMN_LINK + " FROM " + BANNER_TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);
        ArrayList<String> bannerList = new ArrayList<String>();
        if (c.moveToFirst()) {
            do {
                bannerList.add(c.getString(c.getColumnIndex(BANNER_COLUMN_LINK)));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            bannerList = null;
        }
        return bannerList;
    }
    
    
    //menu dates only
    public ArrayList<String> getMenuDates() {

        // Returns only the date text of each menu_dates row, duplicates included, or null when
        // there are none.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT " + MENU_DATES_COLUMN_DATE + " FROM " + MENU_DATES_TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);
        ArrayList<String> menuDateList = new ArrayList<String>();
        if (c.moveToFirst()) {
            do {
                menuDateList.add(c.getString(c.getColumnIndex(MENU_DATES_COLUMN_DATE)));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            menuDateList = null;
        }
        return menuDateList;
    }
    
   //menu dates with categories
    public ArrayList<MDates> getMenuDatesWithCategories() {

        // Builds an MDates per row with its id, date and the raw categories text, which is not
        // split here; returns null when the table is empty.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + MENU_DATES_TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);
        ArrayList<MDates> menuDateList = new ArrayList<MDates>();
        if (c.moveToFirst()) {
            do {
            	MDates md = new MDates();
            	md.setId(c.getInt(c.getColumnIndex(MENU_DATES_COLUMN_ID)));
            	md.setDate(c.getString(c.getColumnIndex(MENU_DATES_COLUMN_DATE)));
            	md.setCategories(c.getString(c.getColumnIndex(MENU_DATES_COLUMN_CATEGORIES)));
                menuDateList.add(md);
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            menuDateList = null;
        }
        return menuDateList;
    }
    
    //returns valid categories for given date
    public ArrayList<String> getValidCategoriesForDate(String date) {

        // Merges the categories of every menu_dates row whose date equals the argument, or returns
        // null when no row has that date. String.valueOf turns a null date into the text "null",
        // which is then matched literally.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT " + MENU_DATES_COLUMN_CATEGORIES + " FROM " + MENU_DATES_TABLE_NAME 
        		+ " WHERE " + MENU_DATES_COLUMN_DATE + " = ?";
        Log.d("query", selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
        ArrayList<String> categoryList = new ArrayList<String>();
        if (c.moveToFirst()) {
            do {
            	Log.d("Cate", c.getString(c.getColumnIndex(MENU_DATES_COLUMN_CATEGORIES)));
            	String commaSeparatedStrings = c.getString(c.getColumnIndex(MENU_DATES_COLUMN_CATEGORIES));
            	// The split is on "," alone, and items are not trimmed: "Lunch, Dinner" gives
            	// "Lunch" and " Dinner" with its leading space. Categories repeated across rows
            	// for the same date are kept as often as they appear.
            	String [] catArray = commaSeparatedStrings.split(",");
            	categoryList.addAll(Arrays.asList(catArray));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            categoryList = null;
        }
        return categoryList;
    }
    
    
  //dish
    public Dish getDish(long id) {
        // Rebuilds one Dish from the row with this local id, or returns null when no row has it.
        // Every Dish list reader in this class calls it once per matching id, so its column
        // mapping decides what those lists contain.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);

        Dish dish = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            dish = new Dish();
            // The row's own local id is kept on the Dish so that updateDish can write back to the
            // same row later.
            dish.setId(c.getInt(c.getColumnIndex(DISHES_COLUMN_ID)));
            dish.setObjectId(c.getString(c.getColumnIndex(DISHES_COLUMN_OBJECT_ID)));
            dish.setIdentifier(c.getString(c.getColumnIndex(DISHES_COLUMN_IDENTIFIER)));
            dish.setName(c.getString(c.getColumnIndex(DISHES_COLUMN_NAME)));
            dish.setCuisine(c.getString(c.getColumnIndex(DISHES_COLUMN_CUISINE)));
            dish.setDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_DESCRIPTION)));
            dish.setPortion(c.getString(c.getColumnIndex(DISHES_COLUMN_PORTION)));
            // Each integer flag in this mapping turns 0 into false and any other value into true.
            int intIsVeg = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_VEG));
            if(intIsVeg == 0){
            	dish.setIsVeg(false);
            }else{
            	dish.setIsVeg(true);
            }
            int intIsFav = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_FAV));
            if(intIsFav == 0){
            	dish.setIsFav(false);
            }else{
            	dish.setIsFav(true);
            }
            // Tags were joined with ", " on insert, so splitting on the same two characters
            // restores the list. For example, "Spicy, Gluten free" gives two tags, while an empty
            // string gives a list holding one empty tag.
            String commaSeparatedTags = c.getString(c.getColumnIndex(DISHES_COLUMN_TAGS));
            String tags[] = commaSeparatedTags.split(", ");
            // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList, giving
            // the Dish a list it can grow.
            dish.setTags(new ArrayList<String>(Arrays.asList(tags)));
            // Ratings and both prices are REAL columns, read with getDouble; price and override
            // price are both copied onto the Dish.
            dish.setAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_AVERAGE_RATING)));
            dish.setNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_NUMBER_OF_RATINGS)));
            dish.setPrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_PRICE)));
            dish.setOverridePrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_OVERRIDE_PRICE)));
            dish.setImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_IMAGE)));
            dish.setScore(c.getInt(c.getColumnIndex(DISHES_COLUMN_SCORE)));
            dish.setChefName(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_NAME)));
            dish.setChefId(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_ID)));
            dish.setChefDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_DESCRIPTION)));
            dish.setChefTitle(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_TITLE)));
            dish.setChefFeaturedImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_FEATURED_IMAGE)));
            dish.setChefAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_CHEF_AVERAGE_RATING)));
            dish.setChefNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS)));
            dish.setChefTotalMealsServed(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED)));
            int intChefIsChef = c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_IS_CHEF));
            if(intChefIsChef == 0){
            	dish.setChefIsChef(false);
            }else{
            	dish.setChefIsChef(true);
            }
            dish.setDishHubId(c.getString(c.getColumnIndex(DISHES_COLUMN_HUB_ID)));
            dish.setDishType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE)));
            dish.setDishSubType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE)));
            dish.setPeriodOfDay(c.getString(c.getColumnIndex(DISHES_COLUMN_PERIOD_OF_DAY)));
            // available_quantity drives the ordering of most list readers and the available or
            // sold-out split in the filter methods, so this value is what those lists are sorted
            // and divided by.
            dish.setAvailableQuantity(c.getInt(c.getColumnIndex(DISHES_COLUMN_AVAILABLE_QUANTITY)));
            dish.setMaximumQuantityAllowedInCart(c.getInt(c.getColumnIndex(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART)));
            dish.setFeaturedDate(c.getString(c.getColumnIndex(DISHES_COLUMN_DATE_FEATURED)));
            dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
            dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
            dish.setSpicy(c.getInt(c.getColumnIndex(DISHES_COLUMN_SPICY)));
            dish.setButtonText(c.getString(c.getColumnIndex(DISHES_COLUMN_BUTTON_TEXT)));
            int hideChefDetails = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int hideVegNonveg = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_VEG_NONVEG));
            if(hideVegNonveg == 0){
                dish.setHideVegNonveg(false);
            }else{
                dish.setHideVegNonveg(true);
            }
            int hidePrice = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_PRICE));
            if(hidePrice == 0){
                dish.setHidePrice(false);
            }else{
                dish.setHidePrice(true);
            }
            int hideMinusButton = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_MINUS_BUTTON));
            if(hideMinusButton == 0){
                dish.setHideMinusButton(false);
            }else{
                dish.setHideMinusButton(true);
            }
            int hideChefDetails2 = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails2 == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int allowMultipleItemsInCart = c.getInt(c.getColumnIndex(DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART));
            if(allowMultipleItemsInCart == 0){
                dish.setAllowMultipleItemsInCart(false);
            }else{
                dish.setAllowMultipleItemsInCart(true);
            }
            dish.setCutoffTime(c.getInt(c.getColumnIndex(DISHES_COLUMN_CUTOFF_TIME)));
            // Both branches close the cursor before the Dish, or null, is returned.
            c.close();
        } else {
            c.close();
        }
        return dish;
    }
    
    /**
     * Returns the first dish row that matches object id, featured date and hub, mapped the same
     * way as getDish, or null when nothing matches. Any exception during the query or the mapping
     * is printed and also ends in null, so a caller cannot tell a failure from a missing row.
     */
    public Dish getDishByObjectIdAndDateAndHub(String objectId, String dateForReadabilty, String hubId){
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = ? AND "
                    + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_HUB_ID + " = ?";

            // String.valueOf turns a null argument into the text "null". That text is bound and
            // compared literally, so it never matches a NULL column.
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(objectId),
                    String.valueOf(dateForReadabilty), String.valueOf(hubId)});

            Dish dish = null;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                //create the modal object and return
                dish = new Dish();
                dish.setId(c.getInt(c.getColumnIndex(DISHES_COLUMN_ID)));
                dish.setObjectId(c.getString(c.getColumnIndex(DISHES_COLUMN_OBJECT_ID)));
                dish.setIdentifier(c.getString(c.getColumnIndex(DISHES_COLUMN_IDENTIFIER)));
                dish.setName(c.getString(c.getColumnIndex(DISHES_COLUMN_NAME)));
                dish.setCuisine(c.getString(c.getColumnIndex(DISHES_COLUMN_CUISINE)));
                dish.setDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_DESCRIPTION)));
                dish.setPortion(c.getString(c.getColumnIndex(DISHES_COLUMN_PORTION)));
                int intIsVeg = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_VEG));
                if(intIsVeg == 0){
                    dish.setIsVeg(false);
                }else{
                    dish.setIsVeg(true);
                }
                int intIsFav = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_FAV));
                if(intIsFav == 0){
                    dish.setIsFav(false);
                }else{
                    dish.setIsFav(true);
                }
                // Tags use the same ", " split as getDish, with the same single-empty-tag result
                // for an empty string.
                String commaSeparatedTags = c.getString(c.getColumnIndex(DISHES_COLUMN_TAGS));
                String tags[] = commaSeparatedTags.split(", ");
                dish.setTags(new ArrayList<String>(Arrays.asList(tags)));
                dish.setAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_AVERAGE_RATING)));
                dish.setNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_NUMBER_OF_RATINGS)));
                dish.setPrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_PRICE)));
                dish.setOverridePrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_OVERRIDE_PRICE)));
                dish.setImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_IMAGE)));
                dish.setScore(c.getInt(c.getColumnIndex(DISHES_COLUMN_SCORE)));
                dish.setChefName(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_NAME)));
                dish.setChefId(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_ID)));
                dish.setChefDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_DESCRIPTION)));
                dish.setChefTitle(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_TITLE)));
                dish.setChefFeaturedImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_FEATURED_IMAGE)));
                dish.setChefAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_CHEF_AVERAGE_RATING)));
                dish.setChefNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS)));
                dish.setChefTotalMealsServed(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED)));
                int intChefIsChef = c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_IS_CHEF));
                if(intChefIsChef == 0){
                    dish.setChefIsChef(false);
                }else{
                    dish.setChefIsChef(true);
                }
                dish.setDishHubId(c.getString(c.getColumnIndex(DISHES_COLUMN_HUB_ID)));
                dish.setDishType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE)));
                dish.setDishSubType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE)));

                dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
                dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
                dish.setSpicy(c.getInt(c.getColumnIndex(DISHES_COLUMN_SPICY)));

                dish.setPeriodOfDay(c.getString(c.getColumnIndex(DISHES_COLUMN_PERIOD_OF_DAY)));
                dish.setAvailableQuantity(c.getInt(c.getColumnIndex(DISHES_COLUMN_AVAILABLE_QUANTITY)));
                dish.setMaximumQuantityAllowedInCart(c.getInt(c.getColumnIndex(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART)));
                dish.setFeaturedDate(c.getString(c.getColumnIndex(DISHES_COLUMN_DATE_FEATURED)));
                dish.setButtonText(c.getString(c.getColumnIndex(DISHES_COLUMN_BUTTON_TEXT)));
                int hideChefDetails = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
                if(hideChefDetails == 0){
                    dish.setHideChefDetails(false);
                }else{
                    dish.setHideChefDetails(true);
                }
                int hideVegNonveg = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_VEG_NONVEG));
                if(hideVegNonveg == 0){
                    dish.setHideVegNonveg(false);
                }else{
                    dish.setHideVegNonveg(true);
                }
                int hidePrice = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_PRICE));
                if(hidePrice == 0){
                    dish.setHidePrice(false);
                }else{
                    dish.setHidePrice(true);
                }
                int hideMinusButton = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_MINUS_BUTTON));
                if(hideMinusButton == 0){
                    dish.setHideMinusButton(false);
                }else{
                    dish.setHideMinusButton(true);
                }
                int hideChefDetails2 = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
                if(hideChefDetails2 == 0){
                    dish.setHideChefDetails(false);
                }else{
                    dish.setHideChefDetails(true);
                }
                int allowMultipleItemsInCart = c.getInt(c.getColumnIndex(DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART));
                if(allowMultipleItemsInCart == 0){
                    dish.setAllowMultipleItemsInCart(false);
                }else{
                    dish.setAllowMultipleItemsInCart(true);
                }
                dish.setCutoffTime(c.getInt(c.getColumnIndex(DISHES_COLUMN_CUTOFF_TIME)));
                c.close();

                // Returning here skips the shared return null at the end, which is reached only
                // when nothing matched or an exception was caught.
                return dish;
            } else {
                c.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    //dish
    public Dish getDishByObjectIdAndDateAndHubAndPod(String objectId, String dateForReadabilty, String hubId, String pod){
    	// The same lookup as getDishByObjectIdAndDateAndHub, plus a match on period_of_day. There
    	// is no try/catch here, so query or mapping exceptions reach the caller. Returns null when
    	// no row matches all four values.
    	SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = ? AND "
                + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_HUB_ID + " = ? AND " + DISHES_COLUMN_PERIOD_OF_DAY + " = ?";

        // Arguments are bound in placeholder order: object id, date, hub, then period.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(objectId),
                String.valueOf(dateForReadabilty), String.valueOf(hubId), String.valueOf(pod)});

        Dish dish = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            dish = new Dish();
            dish.setId(c.getInt(c.getColumnIndex(DISHES_COLUMN_ID)));
            dish.setObjectId(c.getString(c.getColumnIndex(DISHES_COLUMN_OBJECT_ID)));
            dish.setIdentifier(c.getString(c.getColumnIndex(DISHES_COLUMN_IDENTIFIER)));
            dish.setName(c.getString(c.getColumnIndex(DISHES_COLUMN_NAME)));
            dish.setCuisine(c.getString(c.getColumnIndex(DISHES_COLUMN_CUISINE)));
            dish.setDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_DESCRIPTION)));
            dish.setPortion(c.getString(c.getColumnIndex(DISHES_COLUMN_PORTION)));
            
            dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
            dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
            dish.setSpicy(c.getInt(c.getColumnIndex(DISHES_COLUMN_SPICY)));
            
            int intIsVeg = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_VEG));
            if(intIsVeg == 0){
            	dish.setIsVeg(false);
            }else{
            	dish.setIsVeg(true);
            }
            int intIsFav = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_FAV));
            if(intIsFav == 0){
            	dish.setIsFav(false);
            }else{
            	dish.setIsFav(true);
            }
            String commaSeparatedTags = c.getString(c.getColumnIndex(DISHES_COLUMN_TAGS));
            String tags[] = commaSeparatedTags.split(", ");
            dish.setTags(new ArrayList<String>(Arrays.asList(tags)));
            dish.setAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_AVERAGE_RATING)));
            dish.setNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_NUMBER_OF_RATINGS)));
            dish.setPrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_PRICE)));
            dish.setOverridePrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_OVERRIDE_PRICE)));
            dish.setImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_IMAGE)));
            dish.setScore(c.getInt(c.getColumnIndex(DISHES_COLUMN_SCORE)));
            dish.setChefName(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_NAME)));
            dish.setChefId(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_ID)));
            dish.setChefDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_DESCRIPTION)));
            dish.setChefTitle(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_TITLE)));
            dish.setChefFeaturedImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_FEATURED_IMAGE)));
            dish.setChefAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_CHEF_AVERAGE_RATING)));
            dish.setChefNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS)));
            dish.setChefTotalMealsServed(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED)));
            int intChefIsChef = c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_IS_CHEF));
            if(intChefIsChef == 0){
            	dish.setChefIsChef(false);
            }else{
            	dish.setChefIsChef(true);
            }
            dish.setDishHubId(c.getString(c.getColumnIndex(DISHES_COLUMN_HUB_ID)));
            dish.setDishType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE)));
            dish.setDishSubType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE)));
            dish.setPeriodOfDay(c.getString(c.getColumnIndex(DISHES_COLUMN_PERIOD_OF_DAY)));
            dish.setAvailableQuantity(c.getInt(c.getColumnIndex(DISHES_COLUMN_AVAILABLE_QUANTITY)));
            dish.setMaximumQuantityAllowedInCart(c.getInt(c.getColumnIndex(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART)));
            dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
            dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
            dish.setFeaturedDate(c.getString(c.getColumnIndex(DISHES_COLUMN_DATE_FEATURED)));
            dish.setButtonText(c.getString(c.getColumnIndex(DISHES_COLUMN_BUTTON_TEXT)));
            int hideChefDetails = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int hideVegNonveg = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_VEG_NONVEG));
            if(hideVegNonveg == 0){
                dish.setHideVegNonveg(false);
            }else{
                dish.setHideVegNonveg(true);
            }
            int hidePrice = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_PRICE));
            if(hidePrice == 0){
                dish.setHidePrice(false);
            }else{
                dish.setHidePrice(true);
            }
            int hideMinusButton = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_MINUS_BUTTON));
            if(hideMinusButton == 0){
                dish.setHideMinusButton(false);
            }else{
                dish.setHideMinusButton(true);
            }
            int hideChefDetails2 = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails2 == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int allowMultipleItemsInCart = c.getInt(c.getColumnIndex(DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART));
            if(allowMultipleItemsInCart == 0){
                dish.setAllowMultipleItemsInCart(false);
            }else{
                dish.setAllowMultipleItemsInCart(true);
            }
            dish.setCutoffTime(c.getInt(c.getColumnIndex(DISHES_COLUMN_CUTOFF_TIME)));
            c.close();
        } else {
            c.close();
        }
        	return dish;	
    }

    
    /**
     * Finds a dish by object id alone and maps the first matching row like getDish. The same
     * object id can sit on rows for different dates, hubs or periods, and the query has no ORDER
     * BY, so which of those rows is returned is not fixed by this code. Returns null when none
     * match.
     */
    public Dish getDishByObjectId(String objectId){
    	SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = ?";

        Log.d("QUERY", selectQuery);
        
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(objectId)});

        Dish dish = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            dish = new Dish();
            dish.setId(c.getInt(c.getColumnIndex(DISHES_COLUMN_ID)));
            dish.setObjectId(c.getString(c.getColumnIndex(DISHES_COLUMN_OBJECT_ID)));
            dish.setIdentifier(c.getString(c.getColumnIndex(DISHES_COLUMN_IDENTIFIER)));
            dish.setName(c.getString(c.getColumnIndex(DISHES_COLUMN_NAME)));
            dish.setCuisine(c.getString(c.getColumnIndex(DISHES_COLUMN_CUISINE)));
            dish.setDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_DESCRIPTION)));
            dish.setPortion(c.getString(c.getColumnIndex(DISHES_COLUMN_PORTION)));
            
            dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
            dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
            dish.setSpicy(c.getInt(c.getColumnIndex(DISHES_COLUMN_SPICY)));
            
            int intIsVeg = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_VEG));
            if(intIsVeg == 0){
            	dish.setIsVeg(false);
            }else{
            	dish.setIsVeg(true);
            }
            int intIsFav = c.getInt(c.getColumnIndex(DISHES_COLUMN_IS_FAV));
            if(intIsFav == 0){
            	dish.setIsFav(false);
            }else{
            	dish.setIsFav(true);
            }
            String commaSeparatedTags = c.getString(c.getColumnIndex(DISHES_COLUMN_TAGS));
            String tags[] = commaSeparatedTags.split(", ");
            dish.setTags(new ArrayList<String>(Arrays.asList(tags)));
            dish.setAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_AVERAGE_RATING)));
            dish.setNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_NUMBER_OF_RATINGS)));
            dish.setPrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_PRICE)));
            dish.setOverridePrice(c.getDouble(c.getColumnIndex(DISHES_COLUMN_OVERRIDE_PRICE)));
            dish.setImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_IMAGE)));
            dish.setScore(c.getInt(c.getColumnIndex(DISHES_COLUMN_SCORE)));
            dish.setChefName(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_NAME)));
            dish.setChefId(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_ID)));
            dish.setChefDescription(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_DESCRIPTION)));
            dish.setChefTitle(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_TITLE)));
            dish.setChefFeaturedImageUrl(c.getString(c.getColumnIndex(DISHES_COLUMN_CHEF_FEATURED_IMAGE)));
            dish.setChefAverageRating(c.getDouble(c.getColumnIndex(DISHES_COLUMN_CHEF_AVERAGE_RATING)));
            dish.setChefNumberOfRatings(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS)));
            dish.setChefTotalMealsServed(c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED)));
            int intChefIsChef = c.getInt(c.getColumnIndex(DISHES_COLUMN_CHEF_IS_CHEF));
            if(intChefIsChef == 0){
            	dish.setChefIsChef(false);
            }else{
            	dish.setChefIsChef(true);
            }
            dish.setDishHubId(c.getString(c.getColumnIndex(DISHES_COLUMN_HUB_ID)));
            dish.setDishType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE)));
            dish.setDishSubType(c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE)));
            dish.setPeriodOfDay(c.getString(c.getColumnIndex(DISHES_COLUMN_PERIOD_OF_DAY)));
            dish.setAvailableQuantity(c.getInt(c.getColumnIndex(DISHES_COLUMN_AVAILABLE_QUANTITY)));
            dish.setMaximumQuantityAllowedInCart(c.getInt(c.getColumnIndex(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART)));
            dish.setSuperTag(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG)));
            dish.setSuperTagBackgroundColor(c.getString(c.getColumnIndex(DISHES_COLUMN_SUPER_TAG_BG)));
            dish.setFeaturedDate(c.getString(c.getColumnIndex(DISHES_COLUMN_DATE_FEATURED)));
            dish.setButtonText(c.getString(c.getColumnIndex(DISHES_COLUMN_BUTTON_TEXT)));
            int hideChefDetails = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int hideVegNonveg = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_VEG_NONVEG));
            if(hideVegNonveg == 0){
                dish.setHideVegNonveg(false);
            }else{
                dish.setHideVegNonveg(true);
            }
            int hidePrice = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_PRICE));
            if(hidePrice == 0){
                dish.setHidePrice(false);
            }else{
                dish.setHidePrice(true);
            }
            int hideMinusButton = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_MINUS_BUTTON));
            if(hideMinusButton == 0){
                dish.setHideMinusButton(false);
            }else{
                dish.setHideMinusButton(true);
            }
            int hideChefDetails2 = c.getInt(c.getColumnIndex(DISHES_COLUMN_HIDE_CHEF_DETAILS));
            if(hideChefDetails2 == 0){
                dish.setHideChefDetails(false);
            }else{
                dish.setHideChefDetails(true);
            }
            int allowMultipleItemsInCart = c.getInt(c.getColumnIndex(DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART));
            if(allowMultipleItemsInCart == 0){
                dish.setAllowMultipleItemsInCart(false);
            }else{
                dish.setAllowMultipleItemsInCart(true);
            }
            dish.setCutoffTime(c.getInt(c.getColumnIndex(DISHES_COLUMN_CUTOFF_TIME)));
            c.close();
        } else {
            c.close();
        }
        	return dish;	
    }
    
    //address(s) for user
    public List<Address> getAllAddressesForUser(User user) {
        // Returns every address stored under the user's local id, or an empty list when there are
        // none. Exceptions are printed and swallowed, in which case the list holds whatever was
        // read before the failure.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Address> addresses = new ArrayList<Address>();
        try{
        	String selectQuery = "SELECT * FROM " + ADDRESSES_TABLE_NAME + " WHERE " 
                    + ADDRESSES_COLUMN_USER_ID + " = " + user.getId();

	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c.moveToFirst()) {
	            do {
	                Address address = new Address();
	                address.setId(c.getInt(c.getColumnIndex(ADDRESSES_COLUMN_ID)));
	                address.setFullAddress(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_FULL_ADDRESS)));
	                address.setLandmark(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_LANDMARK)));
	                address.setLocality(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_LOCALITY)));
                    // address_type is read as stored; rows written by insertAddressForUser hold
                    // "Unspecified" when no type was given.
                    address.setAddressType(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_TYPE)));
	                addresses.add(address);
	            } while (c.moveToNext());
	        }
	        c.close();
        }catch (Exception e){
        	e.printStackTrace();
        }
        return addresses;
    }
    
    //address(s) for user in the given locality
    public List<Address> getSelectedLocalityAddressesForUser(User user, String userLoc) {
        // Narrows the user's addresses to an exact, case-sensitive match on locality, SQLite's
        // default text comparison. The list is never null; it is empty when nothing matches.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Address> addresses = new ArrayList<Address>();
        String selectQuery = "SELECT * FROM " + ADDRESSES_TABLE_NAME + " WHERE " 
                + ADDRESSES_COLUMN_USER_ID + " = " + user.getId() + " AND " + ADDRESSES_COLUMN_LOCALITY + " = ?";

        // The locality is bound as a parameter, while the user id is concatenated into the SQL as
        // a number.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userLoc)});
        if (c.moveToFirst()) {
            do {
                Address address = new Address();
                address.setId(c.getInt(c.getColumnIndex(ADDRESSES_COLUMN_ID)));
                address.setFullAddress(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_FULL_ADDRESS)));
                address.setLandmark(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_LANDMARK)));
                address.setLocality(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_LOCALITY)));
                address.setAddressType(c.getString(c.getColumnIndex(ADDRESSES_COLUMN_TYPE)));
                addresses.add(address);
            } while (c.moveToNext());
        }
        c.close();
        return addresses;
    }
    
    //get available quantiy for dish
    public int getAvailableQuantityForDish(String dishObjectId){
        // Reads available_quantity for the object id. When several rows share the id, each pass of
        // the loop overwrites the value, so the last row returned wins. Returns 0 when no row
        // matches.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + DISHES_COLUMN_AVAILABLE_QUANTITY + " FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = ?";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(dishObjectId)});
        
        int availableQuantity = 0;
        
        if (c.moveToFirst()) {
            do {
            	availableQuantity = c.getInt(c.getColumnIndex(DISHES_COLUMN_AVAILABLE_QUANTITY));
            } while (c.moveToNext());
            c.close();
            // Both branches close the database object returned by getReadableDatabase; later calls
            // on this helper obtain a reopened one.
            db.close();
        } else {
        	c.close();
        	db.close();
        }
        
        return availableQuantity;
    }
    
    //get distinct dish types
    public ArrayList<String> getDishTypes() {

        // Returns each distinct type value across all stored dishes, whatever their date or
        // period, or null when the dishes table is empty. DISTINCT treats all NULL types as one
        // value, so they add at most one element.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> dishes = new ArrayList<String>();
        String selectQuery = "SELECT DISTINCT " + DISHES_COLUMN_DISH_TYPE
                + " FROM " + DISHES_TABLE_NAME;
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        if (c.moveToFirst()) {
            do {
                String dishCuisine = c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE));
                dishes.add(dishCuisine);
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	dishes = null;
        }
        return dishes;
    }
    
  //get distinct dish types that are shown
    public ArrayList<String> getToBeShownDishTypes() {

        // Only types spelled exactly "Dessert", "Drink" or "Salad" pass the IN filter, compared
        // case-sensitively; returns null when none of them is stored.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> dishes = new ArrayList<String>();
        String selectQuery = "SELECT DISTINCT " + DISHES_COLUMN_DISH_TYPE
                + " FROM " + DISHES_TABLE_NAME + " WHERE " 
                + DISHES_COLUMN_DISH_TYPE + " IN ('Dessert','Drink','Salad')";
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        if (c.moveToFirst()) {
            do {
                String dishCuisine = c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_TYPE));
                dishes.add(dishCuisine);
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	dishes = null;
        }
        return dishes;
    }
    
    //get distinct dish sub types
    public ArrayList<String> getDishSubTypes() {

        // Distinct sub types of all stored dishes, with NULLs collapsed into at most one element;
        // returns null when the dishes table is empty.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> dishes = new ArrayList<String>();
        String selectQuery = "SELECT DISTINCT " + DISHES_COLUMN_DISH_SUB_TYPE
                + " FROM " + DISHES_TABLE_NAME;
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        if (c.moveToFirst()) {
            do {
                String dishCuisine = c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE));
                dishes.add(dishCuisine);
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	dishes = null;
        }
        return dishes;
    }
    
 //get distinct dish sub types that are shown
    public ArrayList<String> getToBeShownDishSubTypes() {

        // Keeps every distinct sub type except "Indian" and "Non-Indian". Rows whose sub type is
        // NULL are dropped too, because NULL NOT IN (...) is not true in SQL. Returns null when
        // nothing remains.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> dishes = new ArrayList<String>();
        String selectQuery = "SELECT DISTINCT " + DISHES_COLUMN_DISH_SUB_TYPE
                + " FROM " + DISHES_TABLE_NAME + " WHERE " 
                + DISHES_COLUMN_DISH_SUB_TYPE + " NOT IN ('Indian','Non-Indian')";
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        if (c.moveToFirst()) {
            do {
                String dishCuisine = c.getString(c.getColumnIndex(DISHES_COLUMN_DISH_SUB_TYPE));
                dishes.add(dishCuisine);
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	dishes = null;
        }
        return dishes;
    }

    //get dish object ids for date, period and hub
    public ArrayList<String> getDishesForDateAndPeriodAndHub(String pod, String preDate, String hubid) {
        // Returns the object ids of matching dishes, not Dish objects, ordered from the largest
        // available quantity down; returns null when none match. The parameters arrive as (pod,
        // preDate, hubid) but are bound in placeholder order: date, then period, then hub.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> dishes = new ArrayList<String>();
        String selectQuery = "SELECT "+ DISHES_COLUMN_OBJECT_ID +" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                + DISHES_COLUMN_HUB_ID + " = ?" + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod),
                String.valueOf(hubid)});
        if (c.moveToFirst()) {
            do {
                String dishId = c.getString(c.getColumnIndex(DISHES_COLUMN_OBJECT_ID));
                dishes.add(dishId);
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            dishes = null;
        }
        return dishes;
    }
    
    //get count of dishes for date
    public int getDishesToday(String datePre) {
        // Counts the dishes featured on the given date. Each matching id is loaded in full through
        // getDish before the list size is returned, so the result equals getDishCountForDate for
        // the same date; it is 0 when none match.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> dishes = new ArrayList<Dish>();
        // Only ids are selected here; the full rows come from getDish, one query per dish.
        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(datePre)});
        
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                dishes.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	return 0;
        }
        return dishes.size();
    }
    
    //get dishes available for period
    public List<Dish> getDishesForPeriodAndDate(String pod, String preDate) {
        // Full Dish objects for one date and period across all hubs, most available first; returns
        // null when none match.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> dishes = new ArrayList<Dish>();
        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_PERIOD_OF_DAY 
                + " = ?" + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        // The arguments follow the placeholders, date first and period second, although the method
        // receives pod first.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                dishes.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            dishes = null;
        }
        return dishes;
    }
    
    // get dishes available for period
    public List<Dish> getDishesTodayForPeriod(String pod, String preDate) {
        // Like getDishesForPeriodAndDate, but keeps only rows whose override_price is 0 or more,
        // so rows with a negative override price are left out. Returns null when nothing passes.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> dishes = new ArrayList<Dish>();
        String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM "
                + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED
                + " = ? AND " + DISHES_COLUMN_OVERRIDE_PRICE +
                " >= 0 AND " + DISHES_COLUMN_PERIOD_OF_DAY + " = ?"
                + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                dishes.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            dishes = null;
        }
        return dishes;
    }
    
    //get dishes available for date
    public List<Dish> getDishesForDate(String preDate) {
        // Dishes of every period on one date with override_price of 0 or more, most available
        // first; returns null when none match.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> dishes = new ArrayList<Dish>();
        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_OVERRIDE_PRICE +
                " >= 0 " + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                dishes.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            dishes = null;
        }
        return dishes;
    }
    
    //get side dishes available for period
    public List<Dish> getSideDishesTodayForPeriod(String pod, String preDate) {
        // Selects by date and period, using the base price column, not the override price, below
        // 100. A dish priced 99.5 is included and one priced 100 is not. Returns null when none
        // match.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> dishes = new ArrayList<Dish>();
        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                + DISHES_COLUMN_PRICE + " < 100" + " AND " + DISHES_COLUMN_PERIOD_OF_DAY 
                + " = ?" + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                dishes.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            dishes = null;
        }
        return dishes;
    }
       
    
    //get dishes available for period today
    public List<Dish> getDishesTodayForPeriodDate(String pod, String preDate) {
        // Runs the same query as getDishesForPeriodAndDate but returns an empty list instead of
        // null when nothing matches.
        SQLiteDatabase db = this.getReadableDatabase();
        List<Dish> list = new ArrayList<Dish>();
        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ?" + " AND " + DISHES_COLUMN_PERIOD_OF_DAY 
                + " = ?" + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
        	c.close();
        	// A fresh empty list takes the place of the null that the sibling readers return.
        	list = new ArrayList<Dish>();
        }
        return list;
    }
    
    //get dishes available for period
    public List<Dish> getDishesByFilterOnlyAvailable(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {

        // Returns dishes for a date and period that pass the veg, price and type filters and have
        // a non-zero available_quantity, cheapest override price first. Returns an empty list when
        // none match. typeVegNV, typeList and subTypeList are pasted into the SQL as written, so
        // each must be a complete parenthesised SQL list such as (0,1) or ('Dessert','Drink').
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();

        // Price bounds are inclusive: with lowerPrice 50 and upperPrice 200, override prices of 50
        // and 200 both pass. A dish passes the type filter when either its type or its sub type is
        // in the given lists. A NULL available_quantity fails both != 0 here and = 0 in the
        // sold-out query, so such rows appear in neither list.
        String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                        "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 ORDER BY "
                + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
        Log.d("query", selectQuery);
        // Only the date and period are bound; every other value in the WHERE clause is already
        // part of the SQL text.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }

    //get sold out dishes for period
    public List<Dish> getDishesByFilterOnlySoldOut(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {

        // Counterpart of getDishesByFilterOnlyAvailable, using available_quantity = 0. Together
        // the two methods split the filtered dishes into available and sold-out groups, both
        // sorted by override price ascending. Returns an empty list when none match.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();

        String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " = 0 ORDER BY "
                + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
        Log.d("query", selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }

    //get dishes for period, sorted by price or by score
    public List<Dish> getDishesByFilter(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {

        // Picks one of four queries. A sortBasis of "price", in any letter case, orders by
        // override price ascending; any other value orders by score and then available quantity,
        // both descending. excludeBasis true adds available_quantity != 0. The filter clauses are
        // the same as in getDishesByFilterOnlyAvailable, and sortBasis must not be null, since
        // equalsIgnoreCase is called on it.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();

        // Every branch uses these two arguments, matching the date and period placeholders that
        // each of the four queries has.
        String[] selectionArgs = {String.valueOf(preDate), String.valueOf(pod)};

        Cursor c;

        if(sortBasis.equalsIgnoreCase("price")){

            if(!excludeBasis){

                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                        "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " ORDER BY "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            } else {
                //excluding sold out items
                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                        "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 "
                        + " ORDER BY "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
                Log.d("query", selectQuery);
                // Differs from the query above only by the available_quantity != 0 clause.
                c = db.rawQuery(selectQuery, selectionArgs);
            }

        } else {

            if(!excludeBasis){

                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                        "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " ORDER BY " + DISHES_COLUMN_SCORE + " DESC, " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
                // Example: dishes with score 8 and quantity 5, score 8 and quantity 0, and score 9
                // come back as the score 9 dish, then the quantity 5 dish, then the quantity 0
                // dish.
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            } else {
                //excluding sold out items
                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND " +
                        "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 "
                        + " ORDER BY " + DISHES_COLUMN_SCORE + " DESC, " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            }
        }

        // All four branches end here: each selected id is expanded through getDish, and an empty
        // result gives an empty list.
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }
    
    //get side dishes available for period
    public List<Dish> getSideDishesByFilterOnlyAvailable(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {
        // Builds the same query text as getDishesByFilterOnlyAvailable and so returns the same
        // rows. Which dishes count as side dishes is decided only by the type lists the caller
        // passes.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();

        String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 ORDER BY " + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
        Log.d("query", selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }
    
    //get sold out side dishes for period
    public List<Dish> getSideDishesByFilterOnlySoldOut(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {
        // Sold-out counterpart that builds the same query as getDishesByFilterOnlySoldOut, with an
        // empty list when none match.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();

        String selectQuery = "SELECT "+ DISHES_COLUMN_ID +" FROM " + DISHES_TABLE_NAME
                + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " = 0 ORDER BY " + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
        Log.d("query", selectQuery);
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(preDate), String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }
    
    //get side dishes for period, sorted by price or by available quantity
    public List<Dish> getSideDishesByFilter(String pod, String preDate, String hubid, String typeList, String subTypeList, String sortBasis, boolean excludeBasis, int lowerPrice, int upperPrice, String typeVegNV) {
        // The same four-way choice as getDishesByFilter, except that the non-price order is
        // available quantity descending alone, without score.
        SQLiteDatabase db = this.getReadableDatabase();

        List<Dish> list = new ArrayList<Dish>();
        String[] selectionArgs = {String.valueOf(preDate), String.valueOf(pod)};
        Cursor c;

        if (sortBasis.equalsIgnoreCase("price")) {

            if (!excludeBasis) {
                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                        + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " ORDER BY " + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            } else {
                //excluding sold out items
                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                        + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 "
                        + " ORDER BY " + DISHES_COLUMN_OVERRIDE_PRICE + " ASC";
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            }

        } else {

            if (!excludeBasis) {
                String selectQuery = "SELECT "+DISHES_COLUMN_ID+" FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                        + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
                Log.d("query", selectQuery);
                // Without the price sort, the most available dishes come first; ties keep whatever
                // order SQLite returns.
                c = db.rawQuery(selectQuery, selectionArgs);
            } else {
                //excluding sold out items
                String selectQuery = "SELECT " + DISHES_COLUMN_ID + " FROM " + DISHES_TABLE_NAME
                        + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND "
                        + DISHES_COLUMN_PERIOD_OF_DAY + " = ? AND "
                        + DISHES_COLUMN_IS_VEG + " IN " + typeVegNV + " AND "
                        + DISHES_COLUMN_OVERRIDE_PRICE + " >= " + lowerPrice + " AND " + DISHES_COLUMN_OVERRIDE_PRICE + " <= " + upperPrice + " AND "
                        + "(" + DISHES_COLUMN_DISH_TYPE + " IN "
                        + typeList + " OR " + DISHES_COLUMN_DISH_SUB_TYPE + " IN " + subTypeList + ")"
                        + " AND " + DISHES_COLUMN_AVAILABLE_QUANTITY + " != 0 "
                        + " ORDER BY " + DISHES_COLUMN_AVAILABLE_QUANTITY + " DESC";
                Log.d("query", selectQuery);
                c = db.rawQuery(selectQuery, selectionArgs);
            }
        }

        if (c.moveToFirst()) {
            do {
                long dishId = c.getInt(c.getColumnIndex(DISHES_COLUMN_ID));
                list.add(getDish(dishId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            list = new ArrayList<Dish>();
        }
        return list;
    }
    
    //delivery slot
    public DeliverySlot getDeliverySlot(long id) {
        // Builds a DeliverySlot from the row with this local id, or returns null when no row has
        // it.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + DELIVERY_SLOTS_TABLE_NAME + " WHERE " + DELIVERY_SLOTS_COLUMN_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);

        DeliverySlot deliverySlot = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            deliverySlot = new DeliverySlot();
            deliverySlot.setId(c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_ID)));
            deliverySlot.setObjectId(c.getString(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_OBJECT_ID)));
            deliverySlot.setBeginHour(c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_BEGIN_HOUR)));
            deliverySlot.setBeginMinute(c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE)));
            deliverySlot.setEndHour(c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_END_HOUR)));
            deliverySlot.setEndMinute(c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_END_MINUTE)));
            deliverySlot.setPeriodOfDay(c.getString(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY)));
            c.close();
        } else {
            c.close();
        }
        return deliverySlot;
    }
    
    // delivery slot in the form of list
    public List<DeliverySlot> getDeliverySlotsForPeriod(String pod) {
        // Returns the slots of one period sorted by begin hour, then begin minute, each loaded
        // again through getDeliverySlot. Returns an empty list, not null, when the period has no
        // slots. Example: slots starting 13:00, 12:30 and 12:00 come back as 12:00, 12:30, 13:00.
        SQLiteDatabase db = this.getReadableDatabase();
        List<DeliverySlot> deliverySlots = new ArrayList<DeliverySlot>();
        String selectQuery = "SELECT "+DELIVERY_SLOTS_COLUMN_ID+" FROM " + DELIVERY_SLOTS_TABLE_NAME + " WHERE " 
                                + DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY + " = ? ORDER BY " + DELIVERY_SLOTS_COLUMN_BEGIN_HOUR + ", " + DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE + " ASC;";
        
        // The period is bound as a parameter, and only ids are read here; each slot then costs one
        // more query in getDeliverySlot.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(pod)});
        if (c.moveToFirst()) {
            do {
                long deliverySlotId = c.getInt(c.getColumnIndex(DELIVERY_SLOTS_COLUMN_ID));
                deliverySlots.add(getDeliverySlot(deliverySlotId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
        }
        return deliverySlots;
    }
    
    //get category start time in min
    public long getCategoryStartTimeInMins(String pod){
        // Takes the smallest begin hour among the period's slots and converts it to minutes,
        // ignoring begin minutes. Slots at 12:30 and 13:00 give 12, so 720. The search starts at
        // 24, so a period with no slots returns 1440.
        int startTime = 24;
        for(DeliverySlot ds : getDeliverySlotsForPeriod(pod)){
           if(ds.getBeginHour() <= startTime){
                startTime = ds.getBeginHour();
            }
        }
        return startTime*60;
    }

    //delivery area
    public List<DeliveryArea> getDeliveryAreas() {
        // Returns every area ordered by name, each loaded through getDeliveryArea; returns null,
        // not an empty list, when there are no areas.
        SQLiteDatabase db = this.getReadableDatabase();

        List<DeliveryArea> deliveryAreas = new ArrayList<DeliveryArea>();
        String selectQuery = "SELECT " + DELIVERY_AREAS_COLUMN_ID + " FROM " + DELIVERY_AREAS_TABLE_NAME + " ORDER BY " + DELIVERY_AREAS_COLUMN_NAME + " ASC;";

        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                long deliveryAreaId = c.getInt(c.getColumnIndex(DELIVERY_AREAS_COLUMN_ID));
                deliveryAreas.add(getDeliveryArea(deliveryAreaId));
            } while (c.moveToNext());
            c.close();
        } else {
            c.close();
            deliveryAreas = null;
        }
        return deliveryAreas;
    }
    
    /**
     * Finds the first area whose name equals the argument exactly and loads it by id; returns null
     * when there is none. A null name is bound as the text "null".
     */
    public DeliveryArea getDeliveryAreaByName(String deliverArea){
        SQLiteDatabase db = this.getReadableDatabase();
         
        String selectQuery = "SELECT " + DELIVERY_AREAS_COLUMN_ID + " FROM " + DELIVERY_AREAS_TABLE_NAME
                + " WHERE " + DELIVERY_AREAS_COLUMN_NAME + "=?;";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(deliverArea)});
        
        if (c.moveToFirst()) {
            // Only the first matching row is used, even if several areas share the name.
            long deliveryAreaId = c.getInt(c.getColumnIndex(DELIVERY_AREAS_COLUMN_ID));
            c.close();
            return getDeliveryArea(deliveryAreaId);
        } else {
            c.close();
            return null;
        }
    }
    
    //delivery area
    public DeliveryArea getDeliveryArea(long id) {
        // Maps the row with this local id to a DeliveryArea, or returns null when no row has it.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + DELIVERY_AREAS_TABLE_NAME + " WHERE " + DELIVERY_AREAS_COLUMN_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);

        DeliveryArea deliveryArea = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            //create the modal object and return	
            deliveryArea = new DeliveryArea();
            deliveryArea.setId(c.getInt(c.getColumnIndex(DELIVERY_AREAS_COLUMN_ID)));
            deliveryArea.setObjectId(c.getString(c.getColumnIndex(DELIVERY_AREAS_COLUMN_OBJECT_ID)));
            deliveryArea.setName(c.getString(c.getColumnIndex(DELIVERY_AREAS_COLUMN_NAME)));
            deliveryArea.setIdentifier(c.getString(c.getColumnIndex(DELIVERY_AREAS_COLUMN_IDENTIFIER)));
            deliveryArea.setCity(c.getString(c.getColumnIndex(DELIVERY_AREAS_COLUMN_CITY)));
            deliveryArea.setState(c.getString(c.getColumnIndex(DELIVERY_AREAS_COLUMN_STATE)));
            c.close();
        } else {
            c.close();
        }
        return deliveryArea;
    }

    /*
     * update operation
     */
    
    //user
    public int updateUser(User user) {
        // Overwrites every stored column of the row whose id matches user.getId() and returns the
        // number of rows changed, which is 0 when that id is not stored. Other rows' is_logged_in
        // values are not touched here; only insertUser clears them.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USERS_COLUMN_OBJECT_ID, user.getObjectId());
        values.put(USERS_COLUMN_FIRST_NAME, user.getFirstName());
        values.put(USERS_COLUMN_LAST_NAME, user.getLastName());
        values.put(USERS_COLUMN_EMAIL, user.getEmail());
        values.put(USERS_COLUMN_PHONE, user.getPhoneNumber());
        // The boolean is stored as 1 or 0, the values the user readers test.
        values.put(USERS_COLUMN_IS_LOGGED_IN, user.getIsLoggedIn());
        values.put(USERS_COLUMN_GCM_ID, user.getGcmId());

        return db.update(USERS_TABLE_NAME,
                values,
                USERS_COLUMN_ID + " = ?",
                new String[]{String.valueOf(user.getId())});
    }
    
    //user
    public int setAllOtherUsersAsLoggedOut(User user) {
        // Clears is_logged_in on every row except the given user's and returns how many rows were
        // updated; the given user's own flag is left as it is.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USERS_COLUMN_IS_LOGGED_IN, false);

        return db.update(USERS_TABLE_NAME,
                values,
                USERS_COLUMN_ID + " != ?",
                new String[]{String.valueOf(user.getId())});
    }
    
    //user
    public int logOutUser(User user) {

        // Clears only this user's flag. Afterwards getCurrentLoggedInUser returns null unless
        // another row is still flagged.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USERS_COLUMN_IS_LOGGED_IN, false);

        return db.update(USERS_TABLE_NAME,
                values,
                USERS_COLUMN_ID + " = ?",
                new String[]{String.valueOf(user.getId())});
    }
    
    //address
    public int updateAddressForUser(User user, Address address) {
        // Rewrites the address row with the Address's id and also reassigns it to the given user's
        // id. address_type is not among the values, so the stored type stays as it was. Returns
        // the number of rows updated.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(ADDRESSES_COLUMN_USER_ID, user.getId());
        values.put(ADDRESSES_COLUMN_FULL_ADDRESS, address.getFullAddress());
        values.put(ADDRESSES_COLUMN_LANDMARK, address.getLandmark());
        values.put(ADDRESSES_COLUMN_LOCALITY, address.getLocality());

        return db.update(ADDRESSES_TABLE_NAME,
                values,
                ADDRESSES_COLUMN_ID + " = ?",
                new String[]{String.valueOf(address.getId())});
    }
    
    // Update a single dish data
    public int updateDish(Dish dish) {
        // Rewrites every dish column for the row with dish.getId(), which must be the local id
        // from a read such as getDish; returns 0 when no row has that id. Unlike insertDish, it
        // also writes period, quantities, hide flags, cutoff time, button text and the super tag
        // fields, so it can fill values an insert left NULL.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        List<String> tagList = dish.getTags();
        StringBuilder tagsBuilder = new StringBuilder();
        // The same ", " join as insertDish, so the readers split the stored tags back into the
        // same list.
        for(String tag : tagList){
        	tagsBuilder.append(tag);
        	if(tagList.indexOf(tag) != tagList.size() - 1){
        		tagsBuilder.append(", ");
        	}
        }
        String tags = tagsBuilder.toString();
        
        values.put(DISHES_COLUMN_OBJECT_ID, dish.getObjectId());
        values.put(DISHES_COLUMN_IDENTIFIER, dish.getIdentifier());
        values.put(DISHES_COLUMN_DATE_FEATURED, dish.getFeaturedDate());
        values.put(DISHES_COLUMN_NAME, dish.getName());
        values.put(DISHES_COLUMN_DESCRIPTION, dish.getDescription());
        values.put(DISHES_COLUMN_PORTION, dish.getPortion());
        values.put(DISHES_COLUMN_CUISINE, dish.getCuisine());
        values.put(DISHES_COLUMN_PRICE, dish.getPrice());
        values.put(DISHES_COLUMN_OVERRIDE_PRICE, dish.getOverridePrice());
        values.put(DISHES_COLUMN_TAGS, tags);
        values.put(DISHES_COLUMN_AVERAGE_RATING, dish.getAverageRating());
        values.put(DISHES_COLUMN_NUMBER_OF_RATINGS, dish.getNumberOfRatings());
        values.put(DISHES_COLUMN_IS_VEG, dish.getIsVeg());
        values.put(DISHES_COLUMN_IS_FAV, dish.getIsFav());
        values.put(DISHES_COLUMN_IMAGE, dish.getImageUrl());
        values.put(DISHES_COLUMN_SCORE, dish.getScore());
        values.put(DISHES_COLUMN_CHEF_NAME, dish.getChefName());
        values.put(DISHES_COLUMN_CHEF_ID, dish.getChefId());
        values.put(DISHES_COLUMN_CHEF_DESCRIPTION, dish.getChefDescription());
        values.put(DISHES_COLUMN_CHEF_TITLE, dish.getChefTitle());
        values.put(DISHES_COLUMN_CHEF_FEATURED_IMAGE, dish.getChefFeaturedImageUrl());
        values.put(DISHES_COLUMN_CHEF_AVERAGE_RATING, dish.getChefAverageRating());
        values.put(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS, dish.getChefNumberOfRatings());
        values.put(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED, dish.getChefTotalMealsServed());
        values.put(DISHES_COLUMN_CHEF_IS_CHEF, dish.getChefIsChef());
        values.put(DISHES_COLUMN_HUB_ID, dish.getDishHubId());
        values.put(DISHES_COLUMN_DISH_TYPE, dish.getDishType());
        values.put(DISHES_COLUMN_DISH_SUB_TYPE, dish.getDishSubType());
        values.put(DISHES_COLUMN_PERIOD_OF_DAY, dish.getPeriodOfDay());
        values.put(DISHES_COLUMN_AVAILABLE_QUANTITY, dish.getAvailableQuantity());
        values.put(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART, dish.getMaximumQuantityAllowedInCart());
        values.put(DISHES_COLUMN_BUTTON_TEXT, dish.getButtonText());
        values.put(DISHES_COLUMN_HIDE_CHEF_DETAILS, dish.getHideChefDetails());
        values.put(DISHES_COLUMN_HIDE_VEG_NONVEG, dish.getHideVegNonveg());
        values.put(DISHES_COLUMN_HIDE_PRICE, dish.getHidePrice());
        values.put(DISHES_COLUMN_HIDE_MINUS_BUTTON, dish.getHideMinusButton());
        values.put(DISHES_COLUMN_CUTOFF_TIME, dish.getCutoffTime());
        values.put(DISHES_COLUMN_SUPER_TAG, dish.getSuperTag());
        values.put(DISHES_COLUMN_SUPER_TAG_BG, dish.getSuperTagBackgroundColor());
        values.put(DISHES_COLUMN_SPICY, dish.getSpicy());
        values.put(DISHES_COLUMN_ALLOW_MULTIPLE_ITEMS_IN_CART, dish.getAllowMultipleItemsInCart());

        Log.d("UPDATED", dish.getName() + " " + String.valueOf(dish.getScore()));
        // updating row
        return db.update(DISHES_TABLE_NAME,
                values,
                DISHES_COLUMN_ID + " = ?",
                new String[]{String.valueOf(dish.getId())});
    }
    
    //get dish count for date
    public int getDishCountForDate(String datePre) {
        // Counts the rows with the given featured date by fetching them and taking the cursor's
        // row count.
        String countQuery = "SELECT  * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + "= ?";
        Log.d("SQLQUERY", countQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(datePre)});
        // getCount makes SQLite step through all matching rows; the rows themselves are discarded
        // when the cursor closes.
        int cnt = cursor.getCount();
        cursor.close();
        Log.d("COUNTQUERY", String.valueOf(cnt));
        return cnt;
    }

    //get dish count for date and category
    public int getDishCountForDateAndPOD(String datePre, String category) {
        // The same count narrowed by period_of_day, whose value the parameter named category
        // supplies. Rows with a NULL period are never counted, since NULL = ? is not true.
        String countQuery = "SELECT  * FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + "= ? AND "
                + DISHES_COLUMN_PERIOD_OF_DAY + " = ?";
        Log.d("SQLQUERY", countQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(datePre), String.valueOf(category)});
        int cnt = cursor.getCount();
        cursor.close();
        Log.d("COUNTQUERY", String.valueOf(cnt));
        return cnt;
    }

    /*
     * delete operation
     */
    
    //user
    public void deleteUser(User user) {
        // Deletes the users row with this local id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(USERS_TABLE_NAME, USERS_COLUMN_ID + " = ?", new String[]{String.valueOf(user.getId())});
    }
    
    //address
    public void deleteAddress(Address address) {
    	// Rows are matched on full_address text, not id, so every stored address with exactly the
    	// same text is deleted, whichever user it was saved for.
    	Log.d("DeletedEntered", "true");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ADDRESSES_TABLE_NAME, ADDRESSES_COLUMN_FULL_ADDRESS + " = ?", new String[]{String.valueOf(address.getFullAddress())});
        Log.d("Deleted", "true");
    }
    
    //user
    public void clearUsersAndAddressesFromDB() {
        // Empties users and addresses together, after which getCurrentLoggedInUser returns null.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + USERS_TABLE_NAME);
        db.execSQL("DELETE FROM " + ADDRESSES_TABLE_NAME);
    }
    
    //setting
    public void clearSettingDataAndDeliverySlotsFromDB() {
        // Empties four tables: settings, delivery_slots, banner and menu_dates. Dishes, users,
        // addresses and delivery_areas keep their rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + SETTING_TABLE_NAME);
        db.execSQL("DELETE FROM " + DELIVERY_SLOTS_TABLE_NAME);
        db.execSQL("DELETE FROM " + BANNER_TABLE_NAME);
        db.execSQL("DELETE FROM " + MENU_DATES_TABLE_NAME);
    }

    //delivery slots
    public void clearDeliverySlotsFromDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties delivery_slots alone, leaving settings, banners and menu dates untouched.
        db.execSQL("DELETE FROM " + DELIVERY_SLOTS_TABLE_NAME);
    }

    //delivery area
    public void clearDeliveryAreasFromDB() {
        Log.d("clearedDeliveryAreas", "true");
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties delivery_areas; getDeliveryAreas returns null until new areas are written.
        db.execSQL("DELETE FROM " + DELIVERY_AREAS_TABLE_NAME);
    }
    
    //dishes
    public void clearDishesFromDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties dishes for every date, period and hub.
        db.execSQL("DELETE FROM " + DISHES_TABLE_NAME);
    }
    
    //dishes
    public void clearDishesFromDBForDate(String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every dish featured on that date, for all periods and hubs, with the date bound
        // as a parameter.
        String s = "DELETE FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ?";
        db.execSQL(s, new String[]{String.valueOf(date)});
    }

    /**
     * Removes the dishes of one date and one period_of_day, the latter passed as category.
     */
    public void clearDishesFromDBForDateAndCategory(String date, String category) {
        SQLiteDatabase db = this.getWritableDatabase();
        String s = "DELETE FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " = ? AND " + DISHES_COLUMN_PERIOD_OF_DAY + " = ?";
        db.execSQL(s, new String[]{String.valueOf(date), String.valueOf(category)});
    }
    
    //dishes
    public void clearDishesFromDBForPreviousDates(String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        // date_featured is TEXT, so < compares strings character by character. This removes
        // exactly the earlier dates only when dates use a layout whose text order follows date
        // order, such as year first with zero-padded parts.
        String s = "DELETE FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_DATE_FEATURED + " < ?";
        db.execSQL(s, new String[]{String.valueOf(date)});
    }
    
    //dishes
    public void clearDishesFromDBForRecordNotPresent(String dishid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this object id, across all dates, hubs and periods.
        String s = "DELETE FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = ?";
        db.execSQL(s, new String[]{String.valueOf(dishid)});
    }
    
   
    
    //delete dummy dish
    public void deleteDummyDish(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	// Removes the rows whose object id equals this fixed literal.
    	db.execSQL("DELETE FROM " + DISHES_TABLE_NAME + " WHERE " + DISHES_COLUMN_OBJECT_ID + " = '55aca408e4b'");
    }

    //delivery slot
    public int updateDeliverySlot(DeliverySlot deliverySlot) {
        // Overwrites all columns of the slot with deliverySlot.getId() and returns the number of
        // rows updated, which is 0 when the id is unknown.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(DELIVERY_SLOTS_COLUMN_OBJECT_ID, deliverySlot.getObjectId());
        values.put(DELIVERY_SLOTS_COLUMN_BEGIN_HOUR, deliverySlot.getBeginHour());
        values.put(DELIVERY_SLOTS_COLUMN_BEGIN_MINUTE, deliverySlot.getBeginMinute());
        values.put(DELIVERY_SLOTS_COLUMN_END_HOUR, deliverySlot.getEndHour());
        values.put(DELIVERY_SLOTS_COLUMN_END_MINUTE, deliverySlot.getEndMinute());
        values.put(DELIVERY_SLOTS_COLUMN_PERIOD_OF_DAY, deliverySlot.getPeriodOfDay());
        // updating row
        return db.update(DELIVERY_SLOTS_TABLE_NAME,
                values,
                DELIVERY_SLOTS_COLUMN_ID + " = ?",
                new String[]{String.valueOf(deliverySlot.getId())});
    }

    //delivery area
    public int updateDeliveryArea(DeliveryArea deliveryArea) {
        // Overwrites all columns of the area with deliveryArea.getId() and returns the number of
        // rows updated, which is 0 when the id is unknown.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(DELIVERY_AREAS_COLUMN_OBJECT_ID, deliveryArea.getObjectId());
        values.put(DELIVERY_AREAS_COLUMN_NAME, deliveryArea.getName());
        values.put(DELIVERY_AREAS_COLUMN_IDENTIFIER, deliveryArea.getIdentifier());
        values.put(DELIVERY_AREAS_COLUMN_CITY, deliveryArea.getCity());
        values.put(DELIVERY_AREAS_COLUMN_STATE, deliveryArea.getState());

        // updating row
        return db.update(DELIVERY_AREAS_TABLE_NAME,
                values,
                DELIVERY_AREAS_COLUMN_ID + " = ?",
                new String[]{String.valueOf(deliveryArea.getId())});
    }
    
    //close db
    public void closeDB() {
        // Obtains the helper's database and closes it if it is open. Any exception, including one
        // raised while opening, is only logged. A later call to any method here reopens the
        // database through getReadableDatabase or getWritableDatabase.
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            if(db!=null && db.isOpen())
            {
                db.close();
            }
        }catch (Exception e)
        {
            Log.d("DB_ERROR_CAUGHT","Couldn't close cursor");
        }
    }
    
    //getting custom data
    public ArrayList<Cursor> getData(String Query){
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        // Runs the given SQL text and reports through a two-element list. Index 0 holds the result
        // cursor when it has rows, otherwise null. Index 1 holds a one-column cursor named
        // "mesage" with "Success" or the exception message. A returned result cursor is left open
        // at its first row, so the caller must close it.
        String[] columns = new String[] { "mesage" };
        //an array list of cursor to save two cursors one has results from the query //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2= new MatrixCursor(columns);
        // Both slots start as null so that set(0) and set(1) below are valid positions; the
        // initial capacity alone creates no elements.
        alc.add(null);
        alc.add(null);

        try{
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(Query, null);

            //add value to cursor2
            Cursor2.addRow(new Object[] { "Success" });

            // The status cursor is attached before the result is checked, so a query that runs
            // without error reports "Success" even when it returns no rows.
            alc.set(1,Cursor2);
            if (null != c && c.getCount() > 0) {


                alc.set(0,c);
                c.moveToFirst();

                return alc ;
            }
            // An empty result is closed here, and index 0 stays null.
            c.close();
            return alc;
        } catch(SQLException sqlEx){
            // Failures are caught here and reported through the status cursor. If the error comes
            // after the "Success" row was added, for example while counting rows, that cursor
            // holds both rows.
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor
            Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });
            //set the cursor
            alc.set(1,Cursor2);
            return alc;
        } catch(Exception ex){

            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor
            Cursor2.addRow(new Object[] { ""+ex.getMessage() });
            //set the cursor
            alc.set(1,Cursor2);
            return alc;
        }
    }

    //dishes
    public boolean insertDishForPreOrder(Dish dish) {
        // The same insert as insertDish, except that it also writes period_of_day,
        // available_quantity and max_in_cart and does not log the dish name. The super tag pair,
        // hide flags, cutoff time and button text are still left NULL. Returns whether SQLite
        // assigned a row id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        List<String> tagList = dish.getTags();
        StringBuilder tagsBuilder = new StringBuilder();
        for(String tag : tagList){
            tagsBuilder.append(tag);
            if(tagList.indexOf(tag) != tagList.size() - 1){
                tagsBuilder.append(", ");
            }
        }
        String tags = tagsBuilder.toString();

        values.put(DISHES_COLUMN_OBJECT_ID, dish.getObjectId());
        values.put(DISHES_COLUMN_IDENTIFIER, dish.getIdentifier());
        values.put(DISHES_COLUMN_DATE_FEATURED, dish.getFeaturedDate());
        values.put(DISHES_COLUMN_NAME, dish.getName());
        values.put(DISHES_COLUMN_DESCRIPTION, dish.getDescription());
        values.put(DISHES_COLUMN_PORTION, dish.getPortion());
        values.put(DISHES_COLUMN_CUISINE, dish.getCuisine());
        values.put(DISHES_COLUMN_PRICE, dish.getPrice());
        values.put(DISHES_COLUMN_OVERRIDE_PRICE, dish.getOverridePrice());
        values.put(DISHES_COLUMN_TAGS, tags);
        values.put(DISHES_COLUMN_AVERAGE_RATING, dish.getAverageRating());
        values.put(DISHES_COLUMN_NUMBER_OF_RATINGS, dish.getNumberOfRatings());
        values.put(DISHES_COLUMN_IS_VEG, dish.getIsVeg());
        values.put(DISHES_COLUMN_IS_FAV, dish.getIsFav());
        values.put(DISHES_COLUMN_IMAGE, dish.getImageUrl());
        values.put(DISHES_COLUMN_SCORE, dish.getScore());
        values.put(DISHES_COLUMN_CHEF_NAME, dish.getChefName());
        values.put(DISHES_COLUMN_CHEF_ID, dish.getChefId());
        values.put(DISHES_COLUMN_CHEF_DESCRIPTION, dish.getChefDescription());
        values.put(DISHES_COLUMN_CHEF_TITLE, dish.getChefTitle());
        values.put(DISHES_COLUMN_CHEF_FEATURED_IMAGE, dish.getChefFeaturedImageUrl());
        values.put(DISHES_COLUMN_CHEF_AVERAGE_RATING, dish.getChefAverageRating());
        values.put(DISHES_COLUMN_CHEF_NUMBER_OF_RATINGS, dish.getChefNumberOfRatings());
        values.put(DISHES_COLUMN_CHEF_TOTAL_MEALS_SERVED, dish.getChefTotalMealsServed());
        // The date-and-period readers and the available or sold-out filters match on these
        // columns, so rows written here can be found by them.
        values.put(DISHES_COLUMN_PERIOD_OF_DAY, dish.getPeriodOfDay());
        values.put(DISHES_COLUMN_AVAILABLE_QUANTITY, dish.getAvailableQuantity());
        values.put(DISHES_COLUMN_MAXIMUM_ALLOWED_IN_CART, dish.getMaximumQuantityAllowedInCart());
        values.put(DISHES_COLUMN_CHEF_IS_CHEF, dish.getChefIsChef());
        values.put(DISHES_COLUMN_HUB_ID, dish.getDishHubId());
        values.put(DISHES_COLUMN_DISH_TYPE, dish.getDishType());

        values.put(DISHES_COLUMN_SPICY, dish.getSpicy());
        values.put(DISHES_COLUMN_DISH_SUB_TYPE, dish.getDishSubType());

        long id = db.insert(DISHES_TABLE_NAME, null, values);

        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }
}
