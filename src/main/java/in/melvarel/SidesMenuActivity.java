/*
 * Shows one order date's sides menu as tabs, one per meal category, with a bottom cart bar and a
 * right-hand filter drawer. onCreate reads the dates from the Intent, wires the cart bar and
 * filters, and builds the tabs from the local database. It then starts a menu download and polls
 * the database once a second until the stored dish count matches the downloaded size, and rebuilds
 * the tabs. Filter choices live in static fields and in the SidesFilterPreferences file;
 * applyFilters turns them into SQL IN lists and refills tabDishListMap by page index. Checkout
 * compares the cart subtotal with the minimum-order and free-delivery amounts before opening the
 * address or sign-in screen.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linearlistview.LinearListView;

import io.karim.MaterialTabs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Much of the screen state is static, so it outlives an instance and can be read without one.
 * setupStructureForViewPager and populateDishesForPeriods replace the maps and arrays each time
 * the tabs are rebuilt, so any holder of an old reference keeps stale data.
 */
public class SidesMenuActivity extends AppCompatActivity {
    long startTime;
    AlertDialog alertDialog;
    TextView activityName;
    /**
     * Number of tabs: the count of categories valid for orderDate, or 1 when the cart has a mode.
     */
    public static int categoryCount;
    private Toolbar mToolbar;
    public List<DrawerItem> drawerItemList;
    private DrawerLayout drawerLayout;
    private NavigationDrawerAdapter drawerAdapter;
    private ExpandableListView drawerList;
    private RelativeLayout drawerListLeft;
    private DishCardAdapter dishCardAdapter;
    private ImageView cartImage;
    private TextView cartQty,cartTotal;
    private LinearLayout bottomCart;
    private ViewFlipper mViewFlipper;
    private Animation animShow, animHide;
    private TextView logoutButton;
    private ImageView checkoutButton;
    private RelativeLayout mainBodyView;
    private static final String TAG_SCREEN_TIME = "Screen Time";
    ActionBar actionBar;
    static String deliveryAreaName;
    DBHelper db;
    List<Dish> dishesList = new ArrayList<Dish>();
    /**
     * Category names in page order, so index i is the category shown on page i.
     * categoryOrderTimeArray holds that category's delivery window text at the same index.
     */
    public static String[] categoryArray;
    public static String[] categoryOrderTimeArray;
    public static String orderDate,mode;
    public static boolean closeApplication;
    /**
     * Of these, only cutOffMinutes is assigned in this class: populateDishesForPeriods takes it
     * from the first dish on page 0.
     */
    public static int lunchStartMinuteOfDay, lunchEndMinuteOfDay, dinnerStartMinuteOfDay, dinnerEndMinuteOfDay,cutOffMinutes;
    /**
     * Taken from the Intent extra when present, otherwise an empty list, so it is never null after
     * onCreate.
     */
    public static ArrayList<String> menuDates;
    HashMap<String,String> menuDateMap,menuDayMap;

    LinearLayout menuDatesLayout,menuDaysLayout,dateHolderLayout;
    ArrayList<String> formattedMenuDates,formattedMenuDays,validCategories = new ArrayList<>();
    public static String todaysDate;
    /**
     * Filter state shared by the drawer controls and applyFilters. sortBasis is "available" or
     * "price". typeBasis is an SQL value list in which '1' goes with the veg icon and '0' with the
     * non-veg icon, e.g. "('0','1')" for both; setupFilters replaces the "none" start value
     * through resetAllFilters.
     */
    static String sortBasis="available";
    static boolean excludeSoldOutBasis=false;
    static String typeBasis="none";
    /**
     * The lower price bound stays 0. The upper bound follows the seek bar, and resetAllFilters
     * sets it to 99, not 500.
     */
    static int priceBasisLower=0;
    static int priceBasisUpper=500;
    /**
     * Categories whose order window holds the current time. gotoSuitableTab clears and refills
     * this list, and getCurrentCategory returns its first entry.
     */
    public static ArrayList<String> categoriesOrderable = new ArrayList<>();
    List<String> typeSubTypeList,resultListTypeSubType,typeBasisList;
    ViewPager viewPager;
    MaterialTabs tabsStrip;
    TextView timePassedText;
    TextView dateBar;
    FilterDrawerAdapter adapterTypeSubType;
    LinearListView typeSubTypeListView;
    /**
     * SQL IN lists built by getStringForSQLite in applyFilters, e.g. "('Salad')", or "()" when
     * nothing of that kind is chosen.
     */
    String typeSQLINClause,subTypeSQLINClause;
    RelativeLayout filterDrawer;
    public static RelativeLayout dateAndTab;
    TextView applyFilterButton,resetFilterButton;
    ImageView sortPrice;
    ImageView excludeSoldOut,typeNonVeg,typeVeg;
    ImageView backToMainsButton;
    DiscreteSeekBar priceSeekBar;
    TextView lowPriceTextView,highPriceTextView;
    /**
     * Meal count from the last updateBottomCart call with a non-zero subtotal.
     */
    static int itemCount=0;
    /**
     * Set each time the options menu is created.
     */
    static Menu savedMenu=null;
    public static int creditAmount=0;
    public static String checkForSignupFlow="gotoAddress";
    public String previousUnratedOrderObjectId;
    TextView titleLocality;
    static Boolean showLocationForm = false;
    static long timeStampStart=0;
    public static HashMap<Integer,List<Dish>> actualTabDishListMap = new HashMap<Integer,List<Dish>>();
    /**
     * Dish lists keyed by page index (display order minus one), filled by applyFilters.
     * populateDishesForPeriods swaps in an empty map before each refill.
     */
    public static HashMap<Integer,List<Dish>> tabDishListMap = new HashMap<Integer,List<Dish>>();
    RelativeLayout timePassedLayout;
    /**
     * Page index to category and category to page index, both built from each category's display
     * order minus one in setupStructureForViewPager.
     */
    public static HashMap<Integer,String> orderCategoryMap = new HashMap<Integer,String>();
    public static HashMap<String,Integer> categoryOrderMap = new HashMap<String,Integer>();
    /**
     * Page position to the index of that page's category in categoryArray.
     */
    public static HashMap<Integer,Integer> indexList = new HashMap<Integer,Integer>();
    /**
     * Set to true by applyFilters whenever it stores a list; onResume reloads the lists only while
     * it is false.
     */
    public static boolean comingFromFilterActivity=false;
    public static String addressRoute = "Menu";
    /**
     * Filled from the first settings row by setdeliveryCharges when the screen is created.
     */
    public static double minimumOrderAmountToAvoidDeliveryCharge=0,deliveryCharges=0;
    public static double minimumOrderAmount = 0;
    GoogleCloudMessaging gcm;
    SharedPreferences prefgcm;
    private static int switchOverMinuteOfDay;
    int ii = 0;
    String hubId;
    String userLoc;
    ProgressDialog pd;
    public static String gcmId;
    String walletApiUrl = SplashActivity.serverApiUrl+"wallet";
    /**
     * onCreate puts one false entry for each tag in requestTags.
     */
    private HashMap<String, Boolean> requestCompleted = new HashMap<String, Boolean>();
    private String[] requestTags = {"deliveryArea"};
    private String serverApiUrl = SplashActivity.serverApiUrl;
    List<String> bannerImages = new ArrayList<String>();
    HashMap<String,String> dateFormattedDateMap = new HashMap<String, String>();
    /**
     * Attempt counter for the poll run by loadNewMenu.
     */
    int newMenuStopDownloadingFlag=0;
    /**
     * Runs the delayed poll steps of loadNewMenu. onPageSelected clears it to drop the poll of the
     * page left behind.
     */
    Handler menuPollHandler = new Handler();
    public MenuFragmentCommunicator menuFragmentCommunicator = null;
    /**
     * Copy of pageNumberCategoryMap sorted by page number, made at the end of each gotoSuitableTab
     * call.
     */
    static Map<Integer,String> sortedPageNumberCategoryMap;
    HashMap<Integer,String> pageNumberCategoryMap = new HashMap<Integer,String>();
    static final int ORDER_PLACE_REQUEST=1;
    SharedPreferences pref;
    String pod = "a";
    String PROJECT_NUMBER = "91264972130";
    /**
     * currentPage tracks the page shown. applyFilters copies it to actualPage so a rebuild can
     * return to that page.
     */
    int currentPage = 0,actualPage=0;
    ImageView badWeatherImg;
    TextView badWeatherTxt,badWeatherBtnDismiss,badWeatherBtn;
    /**
     * Cleared the first time the user selects a page.
     */
    boolean autoSwitchTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting content view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sides_menu);
        Log.d("hete","pete");
        // Needs at least one row in the settings table, because get(0) on an empty list throws
        // here and nothing catches it.
        setdeliveryCharges();


        prefgcm = getApplicationContext().getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
        // Initializing the DB Helper
        db = new DBHelper(getApplicationContext());

        // When the hub URL does not contain this screen's API base URL, the error dialog opens.
        // Its OK button sends the user back to location selection, but onCreate itself carries on.
        if (!UserLocationActivity2.HUB_URL.contains(serverApiUrl)) { showErrorOccurred(SidesMenuActivity.this, "Url Not Same", "Please make both url same", true); }


        mainBodyView = (RelativeLayout)findViewById(R.id.main_body);


        Intent intent = getIntent();
        
        // Read before setupFilters and the tab build so the cart gets the minimum further down.
        minimumOrderAmount = db.getSettingData().get(0).getMinimumOrderAmount();

        // pref must be set before setupFilters, because its resetAllFilters call edits this same
        // file.
        pref = getApplicationContext().getSharedPreferences(
                "SidesFilterPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("shouldCall", true); // Storing boolean - true/false
        editor.commit();

        hubId = SplashActivity.hubId;
        userLoc = intent.getStringExtra("userLocality");

        // A missing extra gives an empty list, so later code can iterate menuDates without a null
        // check.
        if(intent.getStringArrayListExtra("menuDates")!=null) {
            menuDates = intent.getStringArrayListExtra("menuDates");
        }else{
            menuDates = new ArrayList<String>();
        }

        formattedMenuDates = new ArrayList<String>();
        formattedMenuDays = new ArrayList<String>();
        // Both dates are compared with equalsIgnoreCase later in onCreate, so a missing orderDate
        // extra makes that comparison throw a NullPointerException.
        todaysDate = intent.getStringExtra("todayDate");
        orderDate = intent.getStringExtra("orderDate");
        dateBar = (TextView) findViewById(R.id.dateBar);

        // Setting Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Clearing Volley Cache
        VolleySingleton.getInstance(getApplicationContext(),this).getRequestQueue().getCache().clear();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        timePassedLayout = (RelativeLayout)findViewById(R.id.timeGoneForCategoryView);
        timePassedText = (TextView) findViewById(R.id.cannot_order_text);
        // Tapping the time-passed banner only hides it; onPageSelected shows it again for the next
        // category that can't be ordered.
        timePassedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePassedLayout.setVisibility(View.GONE);
            }
        });
        // Setting the Bottom Cart
        setupBottomCart();
        // setupBottomCart has to run first because updateBottomCart writes into the views it looks
        // up. setupFilters must come before the tab build, since applyFilters reads
        // adapterTypeSubType and pref.
        updateBottomCart();
        setupFilters();

        // Setting Connection Detection
        ConnectionDetector cd = new ConnectionDetector(this);
        cd.checkInternetConnection();

        // Setting cart instance minimum amount
        Cart cart = Cart.getInstance();
        // The cart singleton gets the minimum read above, so cart code sees the same value as this
        // screen.
        cart.setMinimumOrderAmount(minimumOrderAmount);

        // Request completed init
        for (String requestTag : requestTags) {
            // Every tag starts as not completed.
            requestCompleted.put(requestTag, false);
        }

        // Loading the banners for Sliding View
        bannerImages = db.getBanners();

        // Builds the tabs from what the database already holds. With autoselect on,
        // gotoSuitableTab may move the pager to the first orderable category of today.
        recreateSlidingTabsWithNewData(0, true);
        // For today, the download starts with the page the tab build chose, and the later rebuild
        // keeps that page (autoSelTab false). For another date, it starts with the first category
        // and lets gotoSuitableTab choose again, which for a date other than today means page 0.
        if (orderDate.equalsIgnoreCase(todaysDate)) {
            Log.d("viewPagerCurrentItem", String.valueOf(viewPager.getCurrentItem()) + categoryArray[viewPager.getCurrentItem()]);
            DownloadDishMenu ddm2 = new DownloadDishMenu(orderDate, categoryArray[viewPager.getCurrentItem()], this);
            ddm2.downloadDishForDate();
            loadNewMenu(orderDate, categoryArray[viewPager.getCurrentItem()], false);
        } else {
            DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[0], this);
            ddm.downloadDishForDate();
            loadNewMenu(orderDate, categoryArray[0], true);
        }
    } // Oncreate ends

    /**
     * Rebuilds all tab data and the pager in order: categories and time texts first, then the
     * filtered dish lists, then a new adapter and tab strip. initialTab is used only when
     * autoselecttab is false. An exception from the adapter or the tabs opens the error dialog,
     * which returns the user to location selection.
     */
    public void recreateSlidingTabsWithNewData(int initialTab, boolean autoselecttab) {
        // Setting up the View Pager with the dishes for each category
        setupStructureForViewPager();
        populateDishesForPeriods(orderDate, getCurrentCategory());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        try {
            viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
            setupSlidingTabs(autoselecttab, initialTab);
        }catch(Exception e){
            showErrorOccurred(SidesMenuActivity.this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry of categoriesOrderable, in the order gotoSuitableTab met the
     * categories; the loop returns on its first pass. With no entry, or on an exception, it
     * returns "Lunch".
     */
    public static String getCurrentCategory(){
        try {
            for (String category : categoriesOrderable) {
                Log.d("getCurrentCategory", category);
                return category;
            }
        }catch (Exception e){
            Log.d("getCurrentCategory", "Exception Occurred");
            e.printStackTrace();
            return "Lunch";
        }
        Log.d("getCurrentCategory", "Nothing");
        return "Lunch";
    }

    /**
     * Copies the free-delivery threshold and the delivery charge from settings row 0 into the
     * static fields. It uses its own DBHelper and closes it, leaving the db field untouched.
     */
    private void setdeliveryCharges() {
        DBHelper db = new DBHelper(getApplicationContext());
        minimumOrderAmountToAvoidDeliveryCharge=db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
        deliveryCharges=db.getSettingData().get(0).getDeliveryCharge();
        db.closeDB();
    }

    /**
     * Looks up and wires the filter drawer's controls. The calls at the end must stay in this
     * order: setCuisineLists creates adapterTypeSubType, the two section methods assign the image
     * views, and resetAllFilters then writes to all of them and empties SidesFilterPreferences.
     */
    private void setupFilters(){
        filterDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
        applyFilterButton = (TextView) findViewById(R.id.applyFilterButton);
        resetFilterButton = (TextView) findViewById(R.id.resetFilter);
        resetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllFilters();
            }
        });

        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Populate dishes for periods
                DBHelper db = new DBHelper(getApplicationContext());
                // Apply rebuilds the lists for every category valid on orderDate.
                // explicitFiltering true also rebuilds the pager on the page that was open.
                applyFilters(true,db.getValidCategoriesForDate(orderDate));
                db.closeDB();
            }
        });
        startTime = System.currentTimeMillis();
        getSupportActionBar().setTitle("Filter");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lowPriceTextView = (TextView) findViewById(R.id.priceLow);
        highPriceTextView = (TextView) findViewById(R.id.priceHigh);

        priceSeekBar = (DiscreteSeekBar) findViewById(R.id.rangebar);
        // 99 is the default upper price. resetAllFilters sets the same value, and
        // setValuesFromSharedPreferences treats a saved 99 as unset.
        priceSeekBar.setProgress(99);

        priceSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                // Each move writes the value straight into priceBasisUpper. The list changes only
                // at the next applyFilters, and the limit is saved only then.
                highPriceTextView.setText("Rs. "+String.valueOf(i));
                priceBasisUpper=i;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }
        });

        setCuisineLists();
        setSortAndExcludeSoldOutSection();
        setSortTypeSection();
        resetAllFilters();
    }
    /**
     * Fills categoryArray, categoryOrderTimeArray, categoryCount and the index maps. Without a
     * cart mode, each category valid for orderDate becomes a page at its display order minus one.
     * With a mode, only that category is shown, on page 0, with a fixed time text.
     */
    private void setupStructureForViewPager() {
       /* Setting the viewpager according to the available time period(LUNCH & DINNER) */
        validCategories = new ArrayList<>();
        orderCategoryMap = new HashMap<Integer, String>();
        categoryOrderMap = new HashMap<String, Integer>();
        try {
            // Logging only; the catch keeps a null mode from stopping the setup.
            Log.d("CartMode",Cart.getInstance().getMode());
        }catch(Exception e){}

        if (Cart.getInstance().getMode() == null) {
            // Both arrays are sized to the number of valid categories; the loops below fill them
            // through the sorted map.
            categoryArray = new String[db.getValidCategoriesForDate(orderDate).size()];
            categoryOrderTimeArray = new String[db.getValidCategoriesForDate(orderDate).size()];
            categoryCount = db.getValidCategoriesForDate(orderDate).size();
            Log.d("catCount", String.valueOf(categoryCount));
            for (String cat : db.getValidCategoriesForDate(orderDate)) {
                validCategories.add(cat);
            }
            for (String cat : db.getValidCategoriesForDate(orderDate)) {
                Log.d("orderCategoryMap", String.valueOf(db.getSettingDataByCategory(cat).getDisplayOrder() - 1) + " " + cat);
                // Display orders in settings start at 1, so minus one gives the page index:
                // display order 2 becomes page 1. Two categories with the same display order share
                // one key, so only the later one gets a page and the last array slot stays null.
                orderCategoryMap.put(db.getSettingDataByCategory(cat).getDisplayOrder() - 1, cat);
            }
            for (String cat : db.getValidCategoriesForDate(orderDate)) {
                Log.d("categoryOrderMap", cat + " " + String.valueOf(db.getSettingDataByCategory(cat).getDisplayOrder() - 1));
                categoryOrderMap.put(cat, db.getSettingDataByCategory(cat).getDisplayOrder() - 1);
            }
            // TreeMap iterates by page index, so categoryArray is filled in page order whatever
            // order the database returns. Example: Dinner with order 2 and Lunch with order 1 give
            // categoryArray [Lunch, Dinner].
            Map<Integer, String> orderCategoryMapSorted = new TreeMap<Integer, String>(orderCategoryMap);
            int count = 0;
            for (Map.Entry<Integer, String> entry : orderCategoryMapSorted.entrySet()) {
                // The window runs from the slot with the earliest begin hour to the slot with the
                // latest end hour. Minutes come from those same slots, and on a tie in hours the
                // first slot met wins because the comparisons are strict. With no slots the values
                // stay at 24:00 and 0:00.
                int smallestTimeHour = 24, largestTimeHour = 0;
                int smallestTimeMinute = 0, largestTimeMinute = 0;
                categoryArray[count] = entry.getValue();
                System.out.println(entry.getKey() + "/" + entry.getValue());
                DBHelper db = new DBHelper(getApplicationContext());
                for (DeliverySlot deliverySlot : db.getDeliverySlotsForPeriod(entry.getValue())) {
                    if (deliverySlot.getBeginHour() < smallestTimeHour) {
                        smallestTimeHour = deliverySlot.getBeginHour();
                        smallestTimeMinute = deliverySlot.getBeginMinute();
                    }
                    if (deliverySlot.getEndHour() > largestTimeHour) {
                        largestTimeHour = deliverySlot.getEndHour();
                        largestTimeMinute = deliverySlot.getEndMinute();
                    }
                }
                db.closeDB();
                categoryOrderTimeArray[count] = DeliverySlot.getFormattedTimeSlotText(smallestTimeHour, smallestTimeMinute, largestTimeHour, largestTimeMinute);
                count++;
            }

            // With distinct category names, indexOf returns i itself, so each page maps to its own
            // position.
            for(int i = 0;i<categoryCount;i++){
                Log.d("categorynme",categoryArray[i]);
                indexList.put(i,Arrays.asList(categoryArray).indexOf(categoryArray[i]));
            }
        } else {
            // A cart mode limits the screen to that single category, whatever is valid for the
            // date.
            categoryArray = new String[1];
            categoryArray[0] = Cart.getInstance().getMode();
            categoryCount = 1;
            validCategories.add(Cart.getInstance().getMode());
            orderCategoryMap.put(0, Cart.getInstance().getMode());
            categoryOrderMap.put(Cart.getInstance().getMode(), 0);
            indexList.put(0,0);
            categoryOrderTimeArray = new String[1];
            // onPageSelected reads the part after the dash, so this text yields "4PM" there.
            categoryOrderTimeArray[0] = "12-4PM";
        }
    }

    /**
     * Sets a fresh adapter, marks orderable categories through gotoSuitableTab, binds the tab
     * strip and then attaches the page listener. When autoSelectTab is false, the pager moves to
     * position; otherwise the page is whatever gotoSuitableTab chose.
     */
    private void setupSlidingTabs(boolean autoSelectTab,int position) {
        /* Initializing the sliding tab layout with its properties (TITLE TEXT,TEXT COLOR,TAB WIDTHS)*/
        try {
            /*Gives the current active mode between Lunch & Dinner according to current time*/
            ArrayList<String> validCatList = new ArrayList<>();
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
            if (Cart.getInstance().getMode() == null) {
                    validCatList.addAll(validCategories);
            } else {
                    validCatList.add(Cart.getInstance().getMode());
            }
            // Exceptions here are only printed, and the tab strip is still bound below.
            gotoSuitableTab(validCatList,autoSelectTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabsStrip = (MaterialTabs) findViewById(R.id.tabs);
        tabsStrip.setViewPager(viewPager);
        // Clearing the previous page change listener


        removeOnPageChangeListener(tabsStrip);

        // No page listener from this class is attached while the pager moves here; the new one is
        // set only afterwards, so this jump does not start onPageSelected's download and poll.
        if(!autoSelectTab){
            viewPager.setCurrentItem(position);
            currentPage = position;
        }

        // The font asset is loaded again on every rebuild.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamBook.otf");
        tabsStrip.setTypeface(typeface, 0);

        tabsStrip.setOnTabReselectedListener(new MaterialTabs.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {

            }
        });

        // Handles the user switching to another tab
        tabsStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            public void onPageScrolled(int i, float v, int i1) {

            }

            public void onPageSelected(int position) {
                currentPage = position;
                autoSwitchTab = false;
                // Every page change starts a download and a new poll for that category, even if
                // its dishes are already stored. The poll of the page left is dropped.
                menuPollHandler.removeCallbacksAndMessages(null);
                newMenuStopDownloadingFlag = 0;
                DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[position], SidesMenuActivity.this);
                ddm.downloadDishForDate();
                loadNewMenu(orderDate, categoryArray[position],false);
                Log.d("bowbow", String.valueOf(position));
                // The time-passed banner applies only to today's menu. A category missing from
                // categoriesOrderable shows the banner with the end of its window, and an
                // orderable one hides it.
                if(todaysDate.equalsIgnoreCase(orderDate)) {
                    if (categoriesOrderable.contains(categoryArray[position])) {
                        timePassedLayout.setVisibility(View.GONE);
                    }else{
                        timePassedLayout.setVisibility(View.VISIBLE);
                        // The end time is the text after the first dash, e.g. "12-4PM" gives
                        // "Lunch is served till 4PM" when the category is Lunch.
                        timePassedText.setText(categoryArray[position]+" is served till "+categoryOrderTimeArray[position].substring(categoryOrderTimeArray[position].indexOf("-") + 1, categoryOrderTimeArray[position].length())+". Tap anywhere to dismiss.");
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }




        });

        // With a cart mode there is only one page, so the tab strip is hidden to free its space.
        if (Cart.getInstance().getMode() != null) {
            /* Making the lunch or dinner layout gone to remove the whitespace covered by it*/
            tabsStrip.setVisibility(View.GONE);
        } else {
            tabsStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null detaches the listener set by an earlier setupSlidingTabs call.
     */
    private void removeOnPageChangeListener(MaterialTabs tabsStrip) {
        tabsStrip.setOnPageChangeListener(null);
    }

    /**
     * Maps the display density to a multiplier relative to medium density: high 1.5, xhigh 2,
     * xxhigh 3, xxxhigh 4. Any other density, such as low, falls through to 1.
     */
    private double getScreenScaleFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int dpi = metrics.densityDpi;
        double scaleFactor = 1;

        switch (dpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                scaleFactor = 1;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                scaleFactor = 1.5;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                scaleFactor = 2;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                scaleFactor = 3;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                scaleFactor = 4;
                break;
        }

        return scaleFactor;
    }

    /**
     * Waits for the category's dishes to be stored by comparing the stored count for category and
     * orderDate with DownloadDishMenu.menu_size, and reposts itself one second later until they
     * match. On a match it resets menu_size and, a second later, dismisses the progress dialog and
     * rebuilds the tabs on that category's page.
     */
    private void loadNewMenu(final String orderDate,final String category,final boolean autoSelTab) {
        Log.d("Menu",orderDate+" "+category);
        // Every call adds one to this counter, including each retry. It is reset on success and
        // when a tab change starts a new poll, which also drops the pending steps of the old one,
        // so the poll running has a budget of 40 attempts, about 40 seconds.
        newMenuStopDownloadingFlag++;
        // One progress dialog is created and reused across every poll and tab change; show is
        // skipped while it is already up.
        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        if(!pd.isShowing()){
            pd.show();
        }
        int size = 0;
        db = new DBHelper(getApplicationContext());
        // A failed query leaves size at 0 and is handled the same as an empty result.
        try {
            size = db.getDishesForPeriodAndDate(category, orderDate).size();
        }catch (Exception e){

        }
        db.closeDB();

        // An empty result becomes -2 so it does not match a menu_size of 0, the value set after
        // each match below. An empty category keeps polling until the attempt budget runs out.
        if(size==0) size = -2;
        Log.d("size",String.valueOf(size));
        Log.d("menuSize",String.valueOf(DownloadDishMenu.menu_size));
        if(size==DownloadDishMenu.menu_size) {
            /*Now the menu for the requested category has been downloaded so we can show the appContainer*/
            DownloadDishMenu.menu_size = 0;
            // With menu_size back at 0, a later poll can match only after menu_size is set again.
            menuPollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newMenuStopDownloadingFlag=0;
                    try {
                        // dismiss throws IllegalArgumentException when the dialog's window is no
                        // longer attached; one more try is made a second later.
                        pd.dismiss();
                    }catch(IllegalArgumentException e){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        }, 1000);
                    }
                    Log.d("yoyo", String.valueOf(Arrays.asList(categoryArray).indexOf(category)));
                    // indexOf uses the categoryArray from before the rebuild and gives -1 for a
                    // name not in it, which the pager treats as the first page.
                    recreateSlidingTabsWithNewData(Arrays.asList(categoryArray).indexOf(category),autoSelTab);
                }
            },1000);
        }else {
            // Past the budget, no further step is posted, and the error dialog's OK returns the
            // user to location selection.
            if(newMenuStopDownloadingFlag<40) {
                menuPollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNewMenu(orderDate, category,autoSelTab);
                    }
                }, 1000);
            }else{
                showErrorOccurred(SidesMenuActivity.this, "Couldn't download menu", "Please make sure you're connected to the internet", true);
            }
        }
    }

    /**
     * Minutes since midnight in the Asia/Kolkata zone whatever the device zone is: 13:45 gives
     * 13*60+45 = 825.
     */
    public static int getCurrentMinuteOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return hour * 60 + minute;
    }

    /**
     * Binds the cart bar views; both the total and the cart icon open CartActivity with a slide-up
     * transition. onResume calls it again, which looks up the same views and sets fresh listeners.
     */
    public void setupBottomCart() {
        bottomCart = (LinearLayout) findViewById(R.id.bottom_cart);
        cartQty = (TextView) findViewById(R.id.cartCounter);
        cartImage = (ImageView) findViewById(R.id.cartImage);
        cartTotal  = (TextView) findViewById(R.id.cart_total);
        cartTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        checkoutButton = (ImageView) findViewById(R.id.checkout_button);

        cartTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SidesMenuActivity.this, CartActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });

        cartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SidesMenuActivity.this, CartActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });
    }

    public void populateDishesForPeriods(String date,String cat){
        /* Populating Dishes according to date and Periods*/
        db = new DBHelper(getApplicationContext());
        // A new map replaces the old one, so pages that get no list below end up with no entry at
        // all.
        tabDishListMap = new HashMap<Integer, List<Dish>>();
        ArrayList<String> validCatList = new ArrayList<>();
        if (Cart.getInstance().getMode() == null) {
             validCatList.addAll(db.getValidCategoriesForDate(date));
        } else {
            validCatList.add(Cart.getInstance().getMode());
        }
        // explicitFiltering false fills the map without touching the pager;
        // recreateSlidingTabsWithNewData sets the adapter itself right after this call.
        applyFilters(false,validCatList);
        try {
            // When page 0 has no list or no dishes, the exception is printed and cutOffMinutes
            // keeps its earlier value.
            cutOffMinutes = tabDishListMap.get(0).get(0).getCutoffTime();
        }catch(Exception e){
            e.printStackTrace();
        }

        db.closeDB();
    }

    /**
     * Sums the quantities of every dish in the cart for the counter and shows the subtotal with
     * two decimals, e.g. 245.5 as "245.50". A zero subtotal shows a plain 0 and leaves itemCount
     * unchanged.
     */
    public void updateBottomCart() {
        Cart cart = Cart.getInstance();
        double subTotal = cart.getSubTotal();
        int totalMeals =0;
        for (Map.Entry<Dish, Integer> entry : cart.getDishes().entrySet()) {
            totalMeals += entry.getValue();
        }
        cartQty.setText(String.valueOf(totalMeals));
        if (subTotal == 0) {
            cartTotal.setText(getResources().getString(R.string.Rs) + " 0");
        } else {
            DecimalFormat currencyFormat = new DecimalFormat("#0.00");
            String mealTotal="";
            if(totalMeals>1) {
                mealTotal = " (" + totalMeals + " meals)";
            }else if(totalMeals==1){
                mealTotal = " (" + totalMeals + " meal)";
            }else{
                totalMeals=0;
            }
            cartTotal.setText(getResources().getString(R.string.Rs) + " " + currencyFormat.format(subTotal));
            // Only a non-zero subtotal reaches here, so itemCount keeps its last value when the
            // cart is emptied.
            itemCount = totalMeals;
        }
    }

    public void goToNextActivityOnCheckout(View view) {
        db = new DBHelper(getApplicationContext());
        Cart cart = Cart.getInstance();
        // The cart minimum is read fresh from settings on each checkout.
        cart.setMinimumOrderAmount(db.getSettingData().get(0).getMinimumOrderAmount());
        double subTotal = cart.getSubTotal();
        Log.d("minmumOrderAmount",String.valueOf(db.getSettingData().get(0).getMinimumOrderAmount()));
        double minimumOrderAmount = db.getSettingData().get(0).getMinimumOrderAmount();
        double minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();

        // Routing: below the minimum, the minimum dialog; from the minimum up to the free-delivery
        // amount, the delivery charge dialog; at or above it, AddressActivity for a signed-in user
        // and SignInActivity otherwise. With minimum 100 and free delivery from 250: 80 gives the
        // minimum dialog, 180 the charge dialog, 300 the address screen. The (int) cast in the
        // message drops decimals, so 99.5 shows as 99.
        if (subTotal >= minimumOrderAmount) {
            User currentUser = db.getCurrentLoggedInUser();
            db.closeDB();
            if (subTotal >= minimumAmountToAvoidCharges) {
                // Perform Checkout

                if (currentUser != null) {
                    Intent intent = new Intent(this, AddressActivity.class);
                    startActivityForResult(intent, ORDER_PLACE_REQUEST);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    // Go To Login Screen
                    Intent intent = new Intent(this, SignInActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }
            } else {
                // Display the delivery charges message
                showDeliveryChargesApplicableDialog(this, "message",false);
            }
        } else {
            // Display the minimum order amount message
            showMinimumOrderAmountDialog(this, "Minimum Order Amount", "Your order amount should be at least Rs. " + String.valueOf((int) minimumOrderAmount),false);

        }
        db.close();
    }

    /**
     * Static, so a caller with any Context can show it. Back and outside taps are disabled, and OK
     * only closes it.
     */
    public static void showMinimumOrderAmountDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Every error shown through here ends the same way: OK clears LocalityPreferences, opens
     * UserLocationActivity2 and finishes this screen. Back and outside taps are disabled, so OK is
     * the only way out.
     */
    public void showErrorOccurred(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Clearing the saved locality and going back to location selection
                SharedPreferences pref = getApplicationContext()
                        .getSharedPreferences("LocalityPreferences",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent(SidesMenuActivity.this, UserLocationActivity2.class);
                startActivity(intent);
                finish();
            }
        });

        // Showing Alert Message
        try {
            // show throws BadTokenException when the activity window is gone, e.g. after finish;
            // it is ignored and no dialog appears.
            alertDialog.show();
        }catch (WindowManager.BadTokenException e) {

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem filterItemActionBar = menu.findItem(R.id.action_filter);
        try {

            db = new DBHelper(getApplicationContext());
            Log.d("DishCount: ", "Database = "+String.valueOf(db.getDishCountForDateAndPOD(orderDate, categoryArray[currentPage])));
            Log.d("DishCount: ", "Adapter = "+String.valueOf(getAdapterCount()));
            // The icon shows as enabled only when the page shows a different number of dishes than
            // the database holds for its category, that is, when a filter has narrowed the list.
            // Any exception, such as a page with no list in tabDishListMap, falls back to the
            // disabled icon.
            if (db.getDishCountForDateAndPOD(orderDate, categoryArray[currentPage]) == getAdapterCount()) {
                filterItemActionBar.setIcon(R.drawable.ic_filter_disabled);
            } else {

                filterItemActionBar.setIcon(R.drawable.ic_filter_enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("w", "3");
            filterItemActionBar.setIcon(R.drawable.ic_filter_disabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private int getAdapterCount() throws Exception {
        // Throws NullPointerException when tabDishListMap has no list for currentPage;
        // onPrepareOptionsMenu catches it.
        return tabDishListMap.get(currentPage).size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a static field after each inflate.
        savedMenu = menu;
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening the filter drawer from the action bar
        if (item.getItemId() == R.id.action_filter) {
            drawerLayout.openDrawer(filterDrawer);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the filter drawer so it is shut when the user comes back to this screen.
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onResume() {
        // applyFilters sets this flag to true on each stored list, and this class never sets it
        // back to false, so this reload is skipped once any list has been stored.
        if(comingFromFilterActivity==false) {
            Log.d("called","called");
            populateDishesForPeriods(orderDate,categoryArray[viewPager.getCurrentItem()]);
        }
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Sides");
        addressRoute = "Menu";
        // Runs onPrepareOptionsMenu again so the filter icon matches the current page.
        invalidateOptionsMenu();
        timeStampStart = System.currentTimeMillis();

        // Without a hub the screen backs out, though the rest of onResume still runs.
        if(SplashActivity.hubId==null) onBackPressed();

        setupBottomCart();

        // Restores the drawer controls from SidesFilterPreferences after each return to the
        // screen.
        setValuesFromSharedPreferences();
        super.onResume();
    }

    /**
     * Rebuilds categoriesOrderable from the given categories. One counts as orderable when the
     * current Asia/Kolkata minute lies strictly between its begin and end in settings: begin 11:00
     * (660) and end 15:30 (930) allow 11:01 to 15:29. With autoSwitchTab, each orderable category
     * found moves the pager to the lowest orderable page found so far, and mode ends as the last
     * orderable category.
     */
    private void gotoSuitableTab(ArrayList<String> validCategories,boolean autoSwitchTab) {
        ArrayList<Integer> orderablePageIndex = new ArrayList<>();
        categoriesOrderable.clear();
        DBHelper db = new DBHelper(getApplicationContext());
        Log.d("size", String.valueOf(validCategories.size()));
        for(String category : validCategories){
            Log.d("modeCat", category);
            Setting data = db.getSettingDataByCategory(category);
            Log.d("dbBeginHour", String.valueOf(data.getBeginHour()));
            Log.d("dbBeginMinute", String.valueOf(data.getBeginMinute()));
            Log.d("dbEndHour", String.valueOf(data.getEndHour()));
            Log.d("dbEndMinute", String.valueOf(data.getEndMinute()));
            // These two log the device-zone hour and the minute within that hour, not the minute
            // of day that the test below uses.
            Log.d("currentHour", String.valueOf(getCurrentHourOfTheDay()));
            Log.d("currentMinute", String.valueOf(getCurrentMinuteOfTheDay()));
            if((data.getEndHour()*60 + data.getEndMinute()) > getCurrentMinuteOfDay() && (data.getBeginHour()*60 + data.getBeginMinute()) < getCurrentMinuteOfDay()){
                // Category can currently be ordered

                pageNumberCategoryMap.put(Arrays.asList(categoryArray).indexOf(category), category);


                // pageNumberCategoryMap is a field this method only adds to, so entries from
                // earlier calls stay in it. indexOf gives -1 for a category not in categoryArray.
                if(!orderablePageIndex.contains(Arrays.asList(categoryArray).indexOf(category))) orderablePageIndex.add(Arrays.asList(categoryArray).indexOf(category));
                mode = category;
                // categoriesOrderable is static; it is cleared at the start of each call, so it
                // holds the categories orderable at this call only.
                if(!categoriesOrderable.contains(category)) {
                    categoriesOrderable.add(category);
                }
                Log.d("mode", category);
                for(int categoryPageIndex:orderablePageIndex){
                    Log.d("orderablePageIndex",String.valueOf(categoryPageIndex));
                }
                Collections.sort(orderablePageIndex);
                for(int categoryPageIndex:orderablePageIndex){
                    Log.d("orderablePageSorted",String.valueOf(categoryPageIndex));
                }
                if(autoSwitchTab) {
                    setCurrentTab(orderablePageIndex);
                }
            }
        }
        // TreeMap orders the copy by page number.
        sortedPageNumberCategoryMap = new TreeMap<Integer,String>(pageNumberCategoryMap);
    }

    /**
     * For today's menu, goes to the first entry of the sorted list, which gotoSuitableTab never
     * passes empty. For any other date it always goes to page 0.
     */
    private void setCurrentTab(ArrayList<Integer> orderablePageIndex) {
        if(todaysDate.equalsIgnoreCase(orderDate)) {
            viewPager.setCurrentItem(orderablePageIndex.get(0), true);
            currentPage = orderablePageIndex.get(0);
        }else{
            viewPager.setCurrentItem(0);
            currentPage=0;
        }
    }

    /**
     * Uses the device's default time zone, unlike getCurrentMinuteOfDay.
     */
    public int getCurrentHourOfTheDay() {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return currentHour;
    }

    /**
     * Returns the minute within the current hour (0 to 59) in the device zone, not a minute of the
     * day.
     */
    public int getCurrentMinuteOfTheDay() {
        Calendar calendar = Calendar.getInstance();
        int currentMinute = calendar.get(Calendar.MINUTE);
        return currentMinute;
    }

    @Override
    protected void onRestart() {
        // Returning to the screen drops any promo discount and the Volley cache, then refreshes
        // the cart bar from the shared Cart.
        Cart.getInstance().setPromoDiscount(0);
        VolleySingleton.getInstance(getApplicationContext(),this).getRequestQueue().getCache().clear();
        updateBottomCart();
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // Ignored so that the app doesn't crash when the activity is no longer attached
        }
    }

    @Override
    public void onStop() {
        // Dismisses the connection dialog if it is still showing when the screen stops.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    private void setValuesFromSharedPreferences(){
        /*This method provides previous selected values to all the filter sections*/
        if(pref.getStringSet("cuisineSelected",null)!=null){
            // Saved positions are strings. An empty selection was saved as one empty string, which
            // Integer.parseInt rejects, so the catch skips it. A position past the end of the list
            // has no entry in the adapter, and toggleChecked leaves it alone.
            for(String s : pref.getStringSet("cuisineSelected",null)){
                try{
                    // toggleChecked flips the current state, so only a saved position not yet
                    // checked is toggled.
                    if(!adapterTypeSubType.getCheckedItemPositions().contains(Integer.parseInt(s))) adapterTypeSubType.toggleChecked(Integer.parseInt(s));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Keys removed when resetAllFilters cleared the file give the defaults: availability sort,
        // sold-out dishes shown and both types.
        if(pref.getString("sortBasis","available").equalsIgnoreCase("price")){
            sortBasis = "price";
            sortPrice.setImageResource(R.drawable.ic_sort_activated);
        }else{
            sortBasis = "available";
            sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
        }
        if(pref.getBoolean("excludeBasis",false)){
            excludeSoldOutBasis = true;
            excludeSoldOut.setImageResource(R.drawable.ic_filter_available_activated);
        }else{
            excludeSoldOutBasis = false;
            excludeSoldOut.setImageResource(R.drawable.ic_filter_available_inactive);
        }
        if(pref.getString("typeBasis",null)!=null){
            typeVeg.setImageResource(R.drawable.ic_veg_activated);
            typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
            // The saved value is a list such as "('0','1')", so each type is detected by whether
            // its digit appears in the text.
            if((pref.getString("typeBasis",null).contains("1"))&&(pref.getString("typeBasis",null).contains("0"))){
                typeBasis = "('0','1')";
                typeVeg.setImageResource(R.drawable.ic_veg_activated);
                typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
            }
            else if(pref.getString("typeBasis",null).contains("1")){
                typeBasis = "('1')";
                typeVeg.setImageResource(R.drawable.ic_veg_activated);
                typeNonVeg.setImageResource(R.drawable.ic_nv_inactive);
            }
            else{
                typeBasis = "('0')";
                typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                typeVeg.setImageResource(R.drawable.ic_veg_inactive);
            }
        }else{
            typeBasis = "('0','1')";
            typeVeg.setImageResource(R.drawable.ic_veg_activated);
            typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
        }
        // Only a saved limit other than 99 moves the seek bar; its listener then updates the price
        // text.
        if(pref.getInt("priceBasisUpper",99)!=99){
            priceBasisUpper = pref.getInt("priceBasisUpper", 99);
            priceSeekBar.setProgress(priceBasisUpper);
        }
    }

    /**
     * Veg ('1') and non-veg ('0') toggle typeBasis between three states: both, veg only and
     * non-veg only. From both, a tap turns that type off. From a single type, a tap on either icon
     * returns to both, so the filter never excludes both types.
     */
    private void setSortTypeSection() {
        typeVeg = (ImageView) findViewById(R.id.vegCheck);
        typeNonVeg = (ImageView) findViewById(R.id.nonVegCheck);
        typeBasisList = new ArrayList<>();
        typeVeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBasis.equalsIgnoreCase("('1')")) {
                    typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                    typeBasis = "('0','1')";
                } else if (typeBasis.equalsIgnoreCase("('0','1')")) {
                    typeVeg.setImageResource(R.drawable.ic_veg_inactive);
                    typeBasis = "('0')";
                } else {
                    typeVeg.setImageResource(R.drawable.ic_veg_activated);
                    typeBasis = "('0','1')";
                }

            }


        });

        typeNonVeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBasis.equalsIgnoreCase("('0')")) {
                    typeVeg.setImageResource(R.drawable.ic_veg_activated);
                    typeBasis = "('0','1')";
                } else if (typeBasis.equalsIgnoreCase("('0','1')")) {
                    typeNonVeg.setImageResource(R.drawable.ic_nv_inactive);
                    typeBasis = "('1')";
                } else {
                    typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                    typeBasis = "('0','1')";
                }
            }

        });
    }

    private void setSortAndExcludeSoldOutSection(){
        sortPrice = (ImageView) findViewById(R.id.priceSort);
        excludeSoldOut = (ImageView) findViewById(R.id.excludeSoldOut);
        sortPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap swaps between availability and price sort.
                if (sortBasis.equalsIgnoreCase("price")) {
                    sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
                    sortBasis = "available";
                } else {
                    sortPrice.setImageResource(R.drawable.ic_sort_activated);
                    sortBasis = "price";
                }

            }
        });
        excludeSoldOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips whether sold-out dishes are left out.
                if (excludeSoldOutBasis) {
                    excludeSoldOut.setImageResource(R.drawable.ic_filter_available_inactive);
                    excludeSoldOutBasis = false;
                } else {
                    excludeSoldOut.setImageResource(R.drawable.ic_filter_available_activated);
                    excludeSoldOutBasis = true;
                }

            }
        });
    }

    /**
     * Builds the cuisine list from the dish subtypes, shows Continental as Global and Oriental as
     * Pan-Asian, then appends the dish types. The renamed entries move to the end of the subtypes,
     * and saved selections are list positions, so they depend on this order. applyFilters maps the
     * two display names back before querying.
     */
    public void setCuisineLists(){
        try {
            DBHelper db = new DBHelper(getApplicationContext());
            typeSubTypeList = db.getToBeShownDishSubTypes();
            if(typeSubTypeList.contains("Continental")) {
                typeSubTypeList.remove("Continental");
                typeSubTypeList.add("Global");
            }
            if(typeSubTypeList.contains("Oriental")) {
                typeSubTypeList.remove("Oriental");
                typeSubTypeList.add("Pan-Asian");
            }
            typeSubTypeList.addAll(db.getToBeShownDishTypes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        db.closeDB();

        typeSubTypeListView = (LinearListView) findViewById(R.id.cuisineList);

        adapterTypeSubType = new FilterDrawerAdapter(this, R.layout.drawer_right_item, R.id.checkList, typeSubTypeList);
        typeSubTypeListView.setAdapter(adapterTypeSubType);
        typeSubTypeListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // Tapping a row flips its flag in the adapter and redraws the list.
                adapterTypeSubType.toggleChecked(position);
            }
        });
    }

    /**
     * Rebuilds the dish lists for each category in validCategoriesList from the current filter
     * state and stores that state in SidesFilterPreferences. With explicitFiltering it also rebuilds
     * the pager on the page that was open.
     */
    public void applyFilters(boolean explicitFiltering,ArrayList<String> validCategoriesList){
        // Saved so that an explicit rebuild returns to the page that was open.
        actualPage = currentPage;
        Log.d("ActualPage",String.valueOf(actualPage));
        String result="";

        // Names follow the adapter's positions, so they match the display list, including the
        // renamed cuisines.
        resultListTypeSubType = adapterTypeSubType.getCuisineCheckedItems();
        List<Integer> resultTypeSubTypeSelectedIndexes = adapterTypeSubType.getCheckedItemPositions();

        // Turns the checked positions into strings for a string set: [0, 3] becomes "0, 3" and
        // then ["0","3"]. With nothing checked it gives [""].
        List<String> stringIndexes = Arrays.asList(resultTypeSubTypeSelectedIndexes.toString().replaceAll("\\[(.*)\\]", "$1").split(", "));
       /* store the selected cuisine indexes, sort basis, price limit, type and sold out exclusion */
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet("cuisineSelected", listToSet(stringIndexes));
        editor.putString("sortBasis", sortBasis);
        editor.putInt("priceBasisUpper", priceBasisUpper);
        editor.putString("typeBasis",typeBasis);
        editor.putBoolean("excludeBasis",excludeSoldOutBasis);

        editor.commit();
        // With no cuisine chosen, the clauses below list every type and subtype in the database
        // instead.
        if (resultListTypeSubType.size() > 0) {
            // Maps the display names back to the stored subtype names before the SQL clause is
            // built.
            if(resultListTypeSubType.contains("Global")) {
                resultListTypeSubType.remove("Global");
                resultListTypeSubType.add("Continental");
            }
            if(resultListTypeSubType.contains("Pan-Asian")) {
                resultListTypeSubType.remove("Pan-Asian");
                resultListTypeSubType.add("Oriental");
            }
            List<String> typeList = new ArrayList<>();
            List<String> subTypeList = new ArrayList<>();
            for (String s : resultListTypeSubType) {
                // Salad, Dessert and Drink are matched as dish types and every other name as a
                // subtype. When only one kind is chosen, the other clause is "()".
                if (s.equalsIgnoreCase("Salad") || s.equalsIgnoreCase("Dessert") || s.equalsIgnoreCase("Drink")) {
                    typeList.add(s);
                } else {
                    subTypeList.add(s);
                }
            }


            if (typeList.size() != 0) {
                typeSQLINClause = getStringForSQLite(typeList);
            } else {
                DBHelper db = new DBHelper(getApplicationContext());
                typeSQLINClause = getStringForSQLite(typeList);
                db.closeDB();
            }
            if (subTypeList.size() != 0) {
                subTypeSQLINClause = getStringForSQLite(subTypeList);
            } else {
                DBHelper db = new DBHelper(getApplicationContext());
                subTypeSQLINClause = getStringForSQLite(subTypeList);
                db.closeDB();
            }
        } else {
            DBHelper db = new DBHelper(getApplicationContext());
            typeSQLINClause = getStringForSQLite(db.getDishTypes());
            subTypeSQLINClause = getStringForSQLite(db.getDishSubTypes());
            db.closeDB();
        }

        List<String> finalFilterList = new ArrayList<String>();
        finalFilterList.addAll(resultListTypeSubType);
        for (int i = 0; i < finalFilterList.size(); i++) {
            result += String.valueOf(finalFilterList.get(i)) + "\n";
        }
        String seletedItems = adapterTypeSubType.getCheckedItemPositions().toString();

        DBHelper db = new DBHelper(getApplicationContext());
        // The total is counted over the categories passed in, for this screen's orderDate.
        int totalDishesToday=0;
        // Counts matches over the categories passed in, for this screen's orderDate and the
        // current hub.
        for (String category1 : validCategoriesList) {
            totalDishesToday += db.getDishesByFilter(category1, orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis).size();
        }
        // Lists are rebuilt when at least one dish matches. With no match the lists stay as they
        // were.
        if(totalDishesToday>0) {
                // A price sort that keeps sold-out dishes lists available dishes first and
                // sold-out dishes after them, each from its own query. Every other case uses one
                // getDishesByFilter query.
                if (sortBasis.equalsIgnoreCase("price") && !excludeSoldOutBasis) {
                    for (String category1 : validCategoriesList) {
                            dishesList = new ArrayList<Dish>();
                            dishesList = db.getDishesByFilterOnlyAvailable(category1, orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis);
                            dishesList.addAll(db.getDishesByFilterOnlySoldOut(category1, orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis));
                            // The results go into this screen's map, keyed by its category order.
                            tabDishListMap.put(categoryOrderMap.get(category1), dishesList);
                            comingFromFilterActivity = true;
                    }
                    // Only an explicit apply rebuilds the pager, returning to actualPage with
                    // automatic tab choice off.
                    if(explicitFiltering) {
                        viewPager = (ViewPager) findViewById(R.id.viewpager);
                        try {
                            viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
                            setupSlidingTabs(false, actualPage);
                        }catch(Exception e){
                            showErrorOccurred(SidesMenuActivity.this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
                            e.printStackTrace();
                        }
                    }
                    db.closeDB();
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    for (String category1 : validCategoriesList) {
                            dishesList = new ArrayList<Dish>();

                            dishesList = db.getDishesByFilter(category1, orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis);
                            tabDishListMap.put(categoryOrderMap.get(category1), dishesList);
                            comingFromFilterActivity = true;

                    }
                    db.closeDB();
                    if(explicitFiltering){
                        viewPager = (ViewPager) findViewById(R.id.viewpager);
                        try {
                            viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
                            setupSlidingTabs(false, actualPage);
                        }catch(Exception e){
                            showErrorOccurred(SidesMenuActivity.this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
                            e.printStackTrace();
                        }
                    }
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }

        }else{
            // No match leaves every list unchanged. The message appears only when the current
            // page's category has more than one dish today.
            DBHelper db1 = new DBHelper(getApplicationContext());
            try {
                if (db1.getDishesTodayForPeriod(categoryArray[currentPage], orderDate).size() > 1) {
                    showNoItemInFilteredList(this, "Oops", "No dishes found which match your filter selection", true);
                }
            }catch(Exception e){e.printStackTrace();}
            db1.closeDB();
        }
       }

    /**
     * Restores the defaults: no cuisine checked, availability sort, sold-out dishes shown, upper
     * price 99 and both types. It writes only fields and icons and then empties
     * SidesFilterPreferences; the dish lists change only at the next applyFilters.
     */
    private void resetAllFilters(){
        priceSeekBar.setProgress(99);

        typeSubTypeListView.setAdapter(adapterTypeSubType);
        adapterTypeSubType.uncheckAllItems(typeSubTypeList);
        adapterTypeSubType.notifyDataSetChanged();
        resultListTypeSubType = new ArrayList<>();
        sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
        excludeSoldOut.setImageResource(R.drawable.ic_filter_available_inactive);
        sortBasis="available";
        excludeSoldOutBasis = false;
        priceBasisLower = 0;
        priceBasisUpper = 99;
        List<String> typeBasisList = new ArrayList<String>();
        typeBasisList.add("0");
        typeBasisList.add("1");
        // getStringForSQLite turns ["0","1"] into "('0','1')", the both-types value the toggles
        // compare against.
        typeBasis = getStringForSQLite(typeBasisList);
        typeVeg.setImageResource(R.drawable.ic_veg_activated);
        typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit(); // commit changes

    }

    /**
     * Builds an SQL IN value list. For ["Salad","Drink"] the builder holds "(_Salad_,_Drink_,";
     * cutting one character before the last comma drops "_," to give "(_Salad_,_Drink", the
     * underscores become quotes, and adding "')" yields "('Salad','Drink')". An empty list gives
     * "()". Any underscore inside an item is also turned into a quote.
     */
    private String getStringForSQLite(List<String> resultList) {
        String sqlString;
        String finalString;

        if (resultList.size() != 0) {
            Log.d("size", String.valueOf(resultList.size()));
            StringBuilder sb = new StringBuilder("(");
            for (String item : resultList) {
                sb.append("_" + item + "_,");
            }
            finalString = sb.substring(0, sb.lastIndexOf(",") - 1).replaceAll("_", "\'");
            sqlString = finalString + "')";
            Log.d("sqlString", sqlString);
        } else {
            sqlString = "()";
        }
        return sqlString;
    }

    public List setToList(Set st) {
        return new ArrayList(st);
    }

    /**
     * Duplicates collapse into one entry, and the set keeps no order.
     */
    public Set listToSet(List l) {
        return new HashSet(l);
    }

    /**
     * Keeps a checked flag for each row position in myChecked, separate from the list view's own
     * state. Rows show text from typeSubTypeList only when objects holds the same entries as that
     * list.
     */
    private class FilterDrawerAdapter extends ArrayAdapter<String> {
        private HashMap<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();
        String listType = "no match";
        public FilterDrawerAdapter(Context ctx, int rsrc, int txt, List<String> objects) {
            super(ctx, rsrc, txt, objects);
            try {
                if (objects.containsAll(typeSubTypeList) && (typeSubTypeList.containsAll(objects))) {
                    listType = "typeSubType";
                }

                // Every position starts unchecked. The loops below rely on keys 0 to size-1 all
                // being present.
                for (int i = 0; i < objects.size(); i++) {
                    myChecked.put(i, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Resets one flag for each position of the given list.
         */
        public void uncheckAllItems(List<String> objects) {
            for (int i = 0; i < objects.size(); i++) {
                myChecked.put(i, false);
            }
        }

        public void toggleChecked(int position) {
            try {
                // A position with no entry unboxes null and throws; the catch turns that into no
                // change.
                if (myChecked.get(position)) {
                    myChecked.put(position, false);
                } else {
                    myChecked.put(position, true);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public List<Integer> getCheckedItemPositions() {
            List<Integer> checkedItemPositions = new ArrayList<Integer>();

            // Walks positions 0 to size-1 in order, so the result is sorted ascending.
            for (int i = 0; i < myChecked.size(); i++) {
                if (myChecked.get(i)) {
                    checkedItemPositions.add(i);
                }
            }
            return checkedItemPositions;
        }

        public List<String> getCuisineCheckedItems() {
            List<String> checkedItems = new ArrayList<String>();

            for (int i = 0; i < myChecked.size(); i++) {
                if (myChecked.get(i)) {
                    // Positions map to names in typeSubTypeList, the list the adapter was built
                    // from.
                    checkedItems.add(typeSubTypeList.get(i));
                }
            }
            return checkedItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused, and only its text and checked state are set again.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.drawer_right_item, parent, false);
            }

            CheckedTextView tv = (CheckedTextView) row.findViewById(R.id.checkList);
            if (listType.equalsIgnoreCase("typeSubType")) {
                tv.setText(typeSubTypeList.get(position));
            }

            Boolean checked = myChecked.get(position);
            // A position with no flag keeps whatever checked state the reused row had.
            if (checked != null) {
                tv.setChecked(checked);
            }

            return row;
        }
    }

    /**
     * A plain notice: back and outside taps are disabled, and OK only closes it.
     */
    public void showNoItemInFilteredList(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Reads the threshold and the charge from settings row 0 again; if the first read fails, both
     * show as 0. Values print as doubles, e.g. "Rs. 250.0".
     */
    public  void showDeliveryChargesApplicableDialog(Context context,String message,Boolean status){
        //Display a confirmation alert
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DBHelper db = new DBHelper(context.getApplicationContext());
        double minimumAmountToAvoidCharges=0,deliveryCharges=0;
        try {
            minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            deliveryCharges = db.getSettingData().get(0).getDeliveryCharge();
        }catch(Exception e){
            minimumAmountToAvoidCharges = 0;
        }
        db.closeDB();
        builder.setMessage("Your order subtotal is less than Rs. "+String.valueOf(minimumAmountToAvoidCharges)+". Delivery charges of Rs. "+String.valueOf(deliveryCharges) +" will apply. Do you want to proceed?");
        builder.setCancelable(false);
        // OK uses the same routing as checkout but without the slide transition: a signed-in user
        // goes to AddressActivity for a result, anyone else to SignInActivity.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DBHelper db = new DBHelper(context.getApplicationContext());
                        User currentUser = db.getCurrentLoggedInUser();
                        if (currentUser != null) {
                            // Go to Checkout View
                            Intent intent = new Intent(((Dialog) dialog).getContext(), AddressActivity.class);
                            startActivityForResult(intent, ORDER_PLACE_REQUEST);
                        } else {
                            // Go To Login Screen
                            Intent intent = new Intent(((Dialog) dialog).getContext(), SignInActivity.class);
                            startActivity(intent);
                        }
                    }
                });

        // CANCEL just closes the dialog and leaves the cart as it is.
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

}
