package in.melvarel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linearlistview.LinearListView;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;
import com.moengage.push.PushManager;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.karim.MaterialTabs;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * orderDate is the menu date being shown and todaysDate the current one, both taken from the
     * intent. They are compared by case-insensitive string equality with each other and with the
     * menuDates entries, so all must share the format that convertDate parses, yyyyMMdd. mode is
     * overwritten by gotoSuitableTab with the last category it finds orderable.
     */
    public static String orderDate, todaysDate, mode;
    /**
     * Filter state shared by the filter drawer and the DB queries. sortBasis is "available" or
     * "price"; the sort icon toggles it and applyFilters saves it to FilterPreferences.
     */
    static String sortBasis = "available";
    static boolean excludeSoldOutBasis = false;
    /**
     * Holds an SQL IN list such as ('0','1'). The value "none" lasts only until resetAllFilters or
     * setValuesFromSharedPreferences sets one of ('0'), ('1') or ('0','1').
     */
    static String typeBasis = "none";
    /**
     * Price bounds passed to every filtered dish query. The seek bar writes only the upper bound,
     * and resetAllFilters sets the upper bound to 10000.
     */
    static int priceBasisLower = 0;
    static int priceBasisUpper = 500;
    /**
     * categoryCount, categoryArray and categoryOrderTimeArray are rebuilt together by
     * setupStructureForViewPager. categoryArray holds category names with spaces, in display
     * order. categoryOrderTimeArray holds, at the same index, the formatted span of that
     * category's delivery slots. Tab positions, tabDishListMap keys and the indexOf lookups across
     * the class all use categoryArray indexes.
     */
    public static int categoryCount;
    public static String[] categoryArray;
    public static String[] categoryOrderTimeArray;
    /**
     * Categories orderable right now, stored with "_" in place of spaces. gotoSuitableTab clears
     * and refills the list on each tab rebuild, and getCurrentCategory returns its first entry.
     */
    public static ArrayList<String> categoriesOrderable = new ArrayList<String>();
    /**
     * Last non-zero item count set by updateBottomCart; an empty cart leaves the previous value in
     * place.
     */
    static int itemCount = 0;

    DBHelper db;
    static Menu savedMenu = null;
    /**
     * The "OtherAPIs" preferences hold one boolean, shouldCall. onCreate sets it true, and the
     * first successful loadNewMenu sets it false just before calling callOtherAPIs. Those requests
     * therefore run once per created activity, even though the menu reloads on every tab or date
     * change.
     */
    static SharedPreferences callOtherAPIs;

    TextView titleLocality;

    /**
     * creditAmount is the sum of the promotional and transactional credits from the last wallet
     * response and is shown on drawer item 4. Logout sets all three back to 0.
     */
    public static int creditAmount = 0, transactionalCredits = 0, promotionalCredits = 0;
    /**
     * Both values are filled from the wallet response fields of the same names; nothing in this
     * class reads them.
     */
    public static int creditApplyLimit;
    public static String creditApplyLimitType;

    public List<DrawerItem> drawerItemList;
    HashMap<DrawerItem, List<String>> listDataChild;
    /**
     * Records which flow a login should continue into. Checkout sets it to "cart", and each drawer
     * entry sets it to its own target before opening LoginActivity.
     */
    public static String checkForSignupFlow = "gotoAddress";
    private Toolbar mToolbar;
    DiscreteSeekBar priceSeekBar;

    private RelativeLayout drawerListLeft;
    private ExpandableListView drawerList;
    private DrawerLayout drawerLayout;
    public static RelativeLayout dateAndTab;
    private ActionBarDrawerToggle drawerToggle;

    private NavigationDrawerAdapter drawerAdapter;
    private TextView logoutButton;

    private LinearLayout bottomCart;
    private ImageView cartImage;
    private ImageView checkoutButton;

    private TextView cartQty, cartTotal;
    private ListView cartList;
    SlidingUpPanelLayout slidingCart;
    private CartListAdapter cartListAdapter;

    private RelativeLayout mainBodyView;
    ActionBar actionBar;

    /**
     * Copied from SplashActivity.cutOffMinTime in populateDishesForPeriods, then subtracted from
     * both ends of every category window in gotoSuitableTab.
     */
    public static int cutOffMinutes;
    static Boolean showLocationForm = false;

    static long timeStampStart = 0;

    /**
     * Maps a tab index (a categoryArray position) to the filtered dish list shown on that tab.
     * applyFilters replaces the entry for each valid category, and getAdapterCount reads the entry
     * for the current page.
     */
    public static HashMap<Integer, List<Dish>> tabDishListMap = new HashMap<Integer, List<Dish>>();
    /**
     * orderCategoryMap maps display order minus one to the category name with spaces, and
     * categoryOrderMap is its reverse. Both are rebuilt from the settings whenever the tabs are
     * rebuilt.
     */
    public static HashMap<Integer, String> orderCategoryMap = new HashMap<Integer, String>();
    public static HashMap<String, Integer> categoryOrderMap = new HashMap<String, Integer>();
    /**
     * Maps each tab index i to the first index of categoryArray[i] in categoryArray. That is i
     * itself while names are distinct; a repeated name maps to its first occurrence.
     */
    public static HashMap<Integer, Integer> indexList = new HashMap<Integer, Integer>();
    public static boolean comingFromFilterActivity = false;
    public static String addressRoute = "Menu";
    public static double minimumOrderAmount;
    public static double minimumOrderAmountToAvoidDeliveryCharge = 0;
    public static double deliveryCharges = 0;
    /**
     * Request code used when AddressActivity is started for a result, from checkout or from the
     * delivery-charge dialog.
     */
    final static int ORDER_PLACE_REQUEST = 1;
    SharedPreferences pref;
    /**
     * When this is true, the next onResume sets it back to false and reloads the menu for
     * orderDate.
     */
    public static boolean shouldRefreshList = false;
    public static int menuIndex = 0;
    /**
     * Shared timestamp taken before each wallet or device request. The response handlers log
     * elapsed milliseconds against it, so overlapping requests all measure from the latest start.
     */
    static long startTime;
    SharedPreferences prefgcm;

    FilterDrawerAdapter adapterTypeSubType;
    RelativeLayout filterDrawer;
    TextView applyFilterButton;
    ImageView sortPrice;
    ImageView excludeSoldOut;

    TextView resetFilterButton;
    TextView lowPriceTextView;
    TextView highPriceTextView;

    ImageView typeVeg;
    ImageView typeNonVeg;

    String hubId;
    LinearLayout dateHolderLayout;

    /**
     * IN-list strings that getStringForSQLite builds from the checked cuisines in applyFilters,
     * then passed to every filtered dish query. "()" stands for a side with nothing selected.
     */
    String typeSQLINClause;
    String subTypeSQLINClause;

    List<String> typeBasisList;
    List<String> resultListTypeSubType;


    ArrayList<String> formattedMenuDates;
    ArrayList<String> formattedMenuDays;
    HashMap<String, String> dateFormattedDateMap;

    TextView dateBar;
    private Animation animShow, animHide;
    LinearListView typeSubTypeListView;

    LinearLayout menuDatesLayout;
    AlertDialog alertDialog;
    RelativeLayout timePassedLayout;
    TextView timePassedText;
    LinearLayout menuDaysLayout;
    List<String> typeSubTypeList;

    /**
     * Counts the checks in the current loadNewMenu poll, which is limited to 15 checks.
     * menuPollHandler is the one Handler every poll step is posted on, which lets each new check
     * cancel all pending earlier ones.
     */
    int newMenuStopDownloadingFlag = 0;
    Handler menuPollHandler = new Handler();

    public MenuFragmentCommunicator menuFragmentCommunicator = null;

    private HashMap<String, Boolean> requestCompleted = new HashMap<String, Boolean>();
    /**
     * Both URLs are copied from SplashActivity.serverApiUrl when the activity object is
     * constructed, so a later change to that static value is not seen here.
     */
    private String serverApiUrl = SplashActivity.serverApiUrl;
    String walletApiUrl = SplashActivity.serverApiUrl + "wallet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The MoEHelper instance must exist before onStart, onResume, onPause and onStop run,
        // because each of them forwards to it.
        mHelper = new MoEHelper(this);
        setContentView(R.layout.activity_main);
        PayloadBuilder builder = new PayloadBuilder();
        MoEHelper.getInstance(this).trackEvent("MENU_OPENED",builder.build());
        initAnimation();

        setdeliveryCharges();
        slidingCart = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        prefgcm = this.getApplicationContext().getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
        db = new DBHelper(this.getApplicationContext());

        // Shows an error dialog when the hub URL does not contain this server's base URL. The
        // dialog's OK button clears LocalityPreferences, opens UserLocationActivity2 and finishes
        // this activity.
        if (!UserLocationActivity2.HUB_URL.contains(serverApiUrl))
            showErrorOccurred(this, "Url Not Same", "Please make both url same", true);

        // bind the view
        mainBodyView = (RelativeLayout) findViewById(R.id.main_body);

        // receive intent from previous activity, containing dates and locality
        Intent intent = getIntent();

        // Uses the first settings row. An empty settings table makes get(0) throw, and the minimum
        // then falls back to 100.
        try {
            minimumOrderAmount = db.getSettingData().get(0).getMinimumOrderAmount();
        } catch (Exception e) {
            minimumOrderAmount = 100;
        }

        pref = getApplicationContext().getSharedPreferences(
                "FilterPreferences", 0); // 0 - for private mode
        // Set to true on every onCreate, so this activity instance gets exactly one run of
        // callOtherAPIs after its first successful menu load.
        callOtherAPIs = getApplicationContext().getSharedPreferences("OtherAPIs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = callOtherAPIs.edit();
        editor.putBoolean("shouldCall", true);
        editor.commit();

        hubId = SplashActivity.hubId;

        // get info from intent
        userLoc = intent.getStringExtra("userLocality");
        // Initialize Dates and Days
        if (intent.getStringArrayListExtra("menuDates") != null)
            menuDates = intent.getStringArrayListExtra("menuDates");
        else
            menuDates = new ArrayList<String>();
        formattedMenuDates = new ArrayList<String>();
        formattedMenuDays = new ArrayList<String>();
        // Both dates come straight from the intent. orderDate is replaced later when the user taps
        // a date or day cell.
        todaysDate = intent.getStringExtra("todayDate");
        orderDate = intent.getStringExtra("orderDate");

        dateFormattedDateMap = new HashMap<String, String>();
        dateBar = (TextView) findViewById(R.id.dateBar);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        (mToolbar.findViewById(R.id.locality_toolbar_layout)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, TypeLocationActivity.class);
                        intent.putExtra("msg", "Show Form Menu");
                        startActivity(intent);
                    }
                }
        );

        // Clearing the Volley cache makes requests from this screen go to the server instead of
        // reusing cached responses.
        VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue().getCache().clear();


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With no menu dates there is nothing to show, so ClosedActivity is opened and onCreate
        // returns before the date strip, drawers and tabs are built. When dates exist but today is
        // not among them, the pre-order dialog offers the first menu date. Otherwise the
        // interstitial dialog appears when SplashActivity has text for it.
        if (menuDates.size() != 0) {
            formattedMenuDates = convertDate(menuDates);
            formattedMenuDays = convertDay(menuDates);
            if (!menuDates.contains(todaysDate)) {
                if (!isFinishing())
                    showClosedTodayPreOrderDialog(formattedMenuDates);
            } else {
                if (SplashActivity.interstitialNotificationText != null)
                    showBadWeatherOrNotificationDialog();
            }
            dateBar.setText("Today's Menu");
        } else {
            Intent closedIntent = new Intent(this, ClosedActivity.class);
            startActivity(closedIntent);
            finish();
            return;
        }

        // Overlay that onPageSelected shows when the selected category cannot be ordered today
        // right now. A tap anywhere on it hides it.
        timePassedLayout = (RelativeLayout) findViewById(R.id.timeGoneForCategoryView);
        timePassedText = (TextView) findViewById(R.id.cannot_order_text);
        timePassedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePassedLayout.setVisibility(View.GONE);
            }
        });
        dateAndTab = (RelativeLayout) findViewById(R.id.date_and_tab);


        dateHolderLayout = (LinearLayout) findViewById(R.id.dateHolder);
        menuDatesLayout = (LinearLayout) findViewById(R.id.scrollableDates);
        menuDaysLayout = (LinearLayout) findViewById(R.id.scrollableDays);
        // The date strip starts collapsed. hideDates acts only when the layout is visible, so this
        // call matters only when the layout XML makes it visible.
        hideDates();

        dateBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateHolderLayout.getVisibility() == View.VISIBLE) {
                    hideDates();
                } else {
                    showDates();
                }
            }
        });

        // setupMenuDatesLayout relies on formattedMenuDates and formattedMenuDays having been
        // built above, index for index with menuDates.
        setupBottomCart();
        setupDrawerList();
        setupDrawerToggle();
        setupMenuDatesLayout();

        ConnectionDetector cd = new ConnectionDetector(this);
        cd.checkInternetConnection();

        // Passes the minimum read earlier to the shared Cart, or 100 if the settings read failed.
        Cart cart = Cart.getInstance();
        cart.setMinimumOrderAmount(minimumOrderAmount);

        // Builds the tabs from whatever the local DB already holds, so categoryArray and viewPager
        // exist before the download calls below index into them.
        bannerImages = db.getBanners();
        recreateSlidingTabsWithNewData(0, true);

        // When there is an unrated previous order, only the rating dialog is shown and no download
        // starts here. Otherwise, for today the current tab's category is downloaded and polled
        // with autoSelTab false, which keeps the tab chosen by gotoSuitableTab. For any other date
        // the first category is used, with autoSelTab true.
        try {
            if (intent.getStringExtra("previousUnratedOrderObjectId") != null) {
                askUserToRatePreviousOrder(intent.getStringExtra("previousUnratedOrderObjectId"));
            } else {
                if (orderDate.equalsIgnoreCase(todaysDate)) {
                    Log.d("viewPagerCurrentItem", String.valueOf(viewPager.getCurrentItem()) + categoryArray[(viewPager.getCurrentItem())]);
                    DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[viewPager.getCurrentItem()].replaceAll(" ", "_"), this);
                    ddm.downloadDishForDate();
                    loadNewMenu(orderDate, categoryArray[viewPager.getCurrentItem()].replaceAll(" ", "_"), false);
                } else {
                    DownloadDishMenu ddm = new DownloadDishMenu(orderDate,categoryArray[0].replaceAll(" ", "_"), this);
                    ddm.downloadDishForDate();
                    loadNewMenu(orderDate, categoryArray[0].replaceAll(" ", "_"), true);
                }
            }
        } catch (Exception e) {
            // Any exception in the block above falls back to the same download choice, without the
            // rating prompt.
            if (orderDate.equalsIgnoreCase(todaysDate)) {
                Log.d("viewPagerCurrentItem", String.valueOf(viewPager.getCurrentItem()) + categoryArray[(viewPager.getCurrentItem())]);
                DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[viewPager.getCurrentItem()].replaceAll(" ", "_"), this);
                ddm.downloadDishForDate();
                loadNewMenu(orderDate, categoryArray[viewPager.getCurrentItem()].replaceAll(" ", "_"), false);
            } else {
                DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[0].replaceAll(" ", "_"), this);
                ddm.downloadDishForDate();
                loadNewMenu(orderDate, categoryArray[0].replaceAll(" ", "_"), true);
            }
        }

        // Only expansion triggers work. The cart list is rebuilt from the Cart singleton every
        // time the panel opens, so it shows quantities changed while the panel was collapsed.
        slidingCart.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
            }

            @Override
            public void onPanelExpanded(View view) {
                populateCartList();
                setupCartList();
            }

            @Override
            public void onPanelAnchored(View view) {
            }

            @Override
            public void onPanelHidden(View view) {
            }
        });
    }

    // registers for push only when the phone state can be read, otherwise goes straight to the wallet call
    private void callOtherAPIs() {
        // READ_PHONE_STATE is needed further down the push path because formDeviceJsonAndCall
        // reads the IMEI through TelephonyManager.getDeviceId.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            getGCMRegId();
        } else {
            callReferralAndAppRatingAPI();
        }
    }


    String pod = "a";
    /**
     * Category names for orderDate, with spaces instead of "_". setupStructureForViewPager
     * rebuilds the list and gotoSuitableTab scans it.
     */
    ArrayList<String> validCategories = new ArrayList<String>();

    /**
     * Rebuilds everything that depends on orderDate: the categories and slot texts, the filtered
     * dish lists, a fresh MenuPagerAdapter and the tab strip. initialTab is applied only when
     * autoselecttab is false; otherwise gotoSuitableTab picks the page. If building the adapter or
     * tabs fails, the error dialog sends the user back to location selection.
     */
    public void recreateSlidingTabsWithNewData(int initialTab, boolean autoselecttab){
        setupStructureForViewPager();
        populateDishesForPeriods();
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        try {
            viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(),this));
            setupSlidingTabs(autoselecttab, initialTab);
        } catch (Exception e) {
            showErrorOccurred(this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry of categoriesOrderable, in its "_" form, because the loop returns on
     * its first pass. Returns "Lunch" when the list is empty.
     */
    public static String getCurrentCategory() {
        try {
            for (String category : categoriesOrderable) {
                Log.d("getCurrentCategory", category);
                return category;
            }
        } catch (Exception e) {
            Log.d("getCurrentCategory", "Exception Occurred");
            e.printStackTrace();
            return "Lunch";
        }
        Log.d("getCurrentCategory", "Nothing");
        return "Lunch";

    }

    /**
     * Copies the free-delivery threshold and the delivery charge from the first settings row into
     * the statics. If the read fails, they keep their previous values, which are 0 at first.
     */
    private void setdeliveryCharges() {
        try {
            DBHelper db = new DBHelper(this.getApplicationContext());
            minimumOrderAmountToAvoidDeliveryCharge = db.getSettingData()
                    .get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            deliveryCharges = db.getSettingData().get(0).getDeliveryCharge();
            db.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every successful menu load, so the filter drawer's listeners and cuisine adapter are
     * rebuilt each time. The resetAllFilters call at the end clears every choice, and loadNewMenu
     * then restores the saved choices through setValuesFromSharedPreferences.
     */
    private void setupFilters() {
        filterDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
        applyFilterButton = (TextView) findViewById(R.id.applyFilterButton);
        resetFilterButton = (TextView) findViewById(R.id.resetFilter);
        // Reset clears the on-screen and static filter state, then wipes FilterPreferences so the
        // next menu load does not restore the old choices.
        resetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllFilters();
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
            }
        });

        // Apply first records the current choices as an analytics event. applyFilters(true) then
        // saves them, refilters every category and rebuilds the pager on the same page.
        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayloadBuilder builder = new PayloadBuilder();
                builder.putAttrString("sort", sortBasis)
                        .putAttrString("type", typeBasis)
                        .putAttrBoolean("excludeSoldout",excludeSoldOutBasis)
                        .putAttrInt("priceUpper",priceBasisUpper)
                        .putAttrInt("priceLower",priceBasisLower);
                MoEHelper.getInstance(MainActivity.this).trackEvent("FILTER_APPLIED",builder.build());
                applyFilters(true);

            }
        });

        startTime = System.currentTimeMillis();
        getSupportActionBar().setTitle("Filter");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lowPriceTextView = (TextView) findViewById(R.id.priceLow);
        highPriceTextView = (TextView) findViewById(R.id.priceHigh);

        priceSeekBar = (DiscreteSeekBar) findViewById(R.id.rangebar);
        // The seek bar starts at 500, the default upper bound. Each move writes the new value to
        // both the label and priceBasisUpper; the lower bound stays at priceBasisLower.
        priceSeekBar.setProgress(500);
        priceSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                highPriceTextView.setText("Rs. " + String.valueOf(i));
                priceBasisUpper = i;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }
        });
        // Order matters here: the cuisine adapter and the sort, sold-out and veg icons must all be
        // bound before resetAllFilters, which uses every one of them.
        setCuisineLists();


        setSortAndExcludeSoldOutSection();
        setSortTypeSection();
        resetAllFilters();
    }

    private void showDates() {
        if (dateHolderLayout.getVisibility() == View.GONE) {
            dateHolderLayout.setVisibility(View.VISIBLE);
            dateHolderLayout.startAnimation(animShow);
            dateBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);
        }
    }

    /**
     * The hide animation plays first and the layout becomes GONE 250 ms later. During those 250 ms
     * the layout is still VISIBLE, so another call starts the animation again and posts a second
     * delayed hide.
     */
    private void hideDates() {
        if (dateHolderLayout.getVisibility() == View.VISIBLE) {
            dateHolderLayout.startAnimation(animHide);
            Handler h=new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dateHolderLayout.setVisibility(View.GONE);
                }
            }, 250);

            dateBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);
        }
    }

    private void initAnimation() {
        animShow = AnimationUtils.loadAnimation(this, R.anim.view_show);
        animHide = AnimationUtils.loadAnimation(this, R.anim.view_hide);
    }


    /**
     * Derives the tab structure for orderDate from the local settings: the valid categories, their
     * display order and the span of their delivery slots.
     */
    private void setupStructureForViewPager() {
        validCategories = new ArrayList<String>();
        orderCategoryMap = new HashMap<Integer, String>();
        categoryOrderMap = new HashMap<String, Integer>();
        DBHelper db = new DBHelper(this.getApplicationContext());

        // The arrays are sized from the number of valid categories. If that query throws, they
        // become empty and categoryCount becomes 0, so no tab is built.
        try {
            categoryArray = new String[db.getValidCategoriesForDate(orderDate).size()];
            categoryOrderTimeArray = new String[db.getValidCategoriesForDate(orderDate).size()];
            categoryCount = db.getValidCategoriesForDate(orderDate).size();
        } catch (Exception e) {
            categoryArray = new String[]{};
            categoryOrderTimeArray = new String[]{};
            categoryCount = 0;
            e.printStackTrace();
        }

        Log.d("catCount", String.valueOf(categoryCount));
        // A failure here shows error code #11 and calls onBackPressed, which returns to the
        // location screen.
        try {
            for (String cat : db.getValidCategoriesForDate(orderDate)) {
                validCategories.add(cat.replaceAll("_", " "));
            }
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong. Error code #11", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

        // Display orders in the settings are 1-based and become 0-based keys here. Two categories
        // with the same display order share a key, and only the later one is kept.
        for (String cat : db.getValidCategoriesForDate(orderDate)) {
            Log.d("orderCategoryMap", String.valueOf(db.getSettingDataByCategory(cat).getDisplayOrder() - 1) + " " + cat);
            orderCategoryMap.put(db.getSettingDataByCategory(cat).getDisplayOrder() - 1, cat.replaceAll("_", " "));
        }

        for (String cat : db.getValidCategoriesForDate(orderDate)) {
            Log.d("categoryOrderMap", cat + " " + String.valueOf(db.getSettingDataByCategory(cat).getDisplayOrder() - 1));
            categoryOrderMap.put(cat.replaceAll("_", " "), db.getSettingDataByCategory(cat).getDisplayOrder() - 1);
        }
        // The TreeMap sorts by key, so categoryArray is filled in display order even when the keys
        // have gaps. For example, Lunch with display order 3 and Breakfast with display order 1
        // give keys 2 and 0, so categoryArray becomes Breakfast, Lunch.
        Map<Integer, String> orderCategoryMapSorted = new TreeMap<Integer, String>(orderCategoryMap);
        int count = 0;
        for (Map.Entry<Integer, String> entry : orderCategoryMapSorted.entrySet()) {
            // Keeps the earliest begin hour and the latest end hour across the category's slots.
            // Each minute comes from the slot that set that hour, and a later slot with an equal
            // hour does not replace it. Slots 12:30-14:00 and 13:00-15:30 give 12:30 to 15:30.
            // With no slots, the formatter receives 24, 0, 0, 0.
            int smallestTimeHour = 24, largestTimeHour = 0, smallestTimeMinute = 0, largestTimeMinute = 0;
            categoryArray[count] = entry.getValue();
            System.out.println(entry.getKey() + "/" + entry.getValue());
            for (DeliverySlot deliverySlot : db.getDeliverySlotsForPeriod(entry.getValue().trim().replaceAll(" ", "_"))) {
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

        for (int i = 0; i < categoryCount; i++) {
            Log.d("indexList", String.valueOf(i + " = " + Arrays.asList(categoryArray).indexOf(categoryArray[i])));
            indexList.put(i, Arrays.asList(categoryArray).indexOf(categoryArray[i].replaceAll("_", " ")));
        }

    }

    private List<CartItem> cartItemList = new ArrayList<CartItem>();

    /**
     * Copies the Cart's dish-to-quantity map into a new list, in the map's iteration order.
     * setupCartList must run after this to show the result.
     */
    private void populateCartList() {

        Cart cart = Cart.getInstance();

        cartItemList = new ArrayList<CartItem>();

        CartItem cartItem;
        for (Map.Entry<Dish, Integer> entry : cart.getDishes().entrySet()) {
            cartItem = new CartItem();
            cartItem.dish = entry.getKey();
            cartItem.quantity = entry.getValue();

            cartItemList.add(cartItem);

        }
    }

    /**
     * Builds a new adapter each time, over the list that populateCartList just produced.
     */
    private void setupCartList() {
        cartList = (ListView) findViewById(R.id.cart_list);
        cartListAdapter = new CartListAdapter(this, R.layout.cart_list_item, cartItemList);

        cartList.setAdapter(cartListAdapter);


    }


    ViewPager viewPager;
    /**
     * gotoSuitableTab runs first so that categoriesOrderable is current. When autoSelectTab is
     * true, it has already moved the pager to the earliest orderable tab; otherwise the given
     * position is applied further down. A failure in gotoSuitableTab is only logged.
     */
    private void setupSlidingTabs(boolean autoSelectTab, int position) {
        try {
            gotoSuitableTab(validCategories, autoSelectTab);

        } catch (Exception e) {
            e.printStackTrace();
        }
        MaterialTabs tabsStrip = (MaterialTabs) findViewById(R.id.tabs);
        tabsStrip.setViewPager(viewPager);

        // Clears any page listener left from an earlier build, before the position is set and the
        // new listener is attached.
        removeOnPageChangeListener(tabsStrip);

        if(!autoSelectTab){
            viewPager.setCurrentItem(position);
            currentPage = position;
        }


        Typeface typeface = Typeface.createFromAsset(this.getAssets(),
                "fonts/GothamBook.otf");
        tabsStrip.setTypeface(typeface, Typeface.NORMAL);
        tabsStrip.setOnTabReselectedListener(new MaterialTabs.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {

            }
        });

        // Each page change restarts loading for the newly shown category. It resets the poll
        // counter so the new poll gets its full 15 checks, starts DownloadDishMenu, and polls with
        // autoSelTab false so the rebuild keeps this page.
        tabsStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                autoSwitchTab = false;
                newMenuStopDownloadingFlag = 0;
                DownloadDishMenu ddm = new DownloadDishMenu(orderDate,categoryArray[position].trim().replaceAll(" ", "_"),MainActivity.this);
                ddm.downloadDishForDate();
                loadNewMenu(orderDate,categoryArray[position].trim().replaceAll(" ","_"),false);
                Log.d("bowbow", String.valueOf(position));
                // Applies only to today. If the category is not in categoriesOrderable, the
                // overlay shows the category's begin and end times from its settings row, looked
                // up in "_" form. The orderability test in gotoSuitableTab shifts those same times
                // by cutOffMinutes.
                if (todaysDate.equalsIgnoreCase(orderDate)) {
                    if (!categoriesOrderable.contains(categoryArray[position].replaceAll(" ", "_"))) {
                        DBHelper db = new DBHelper(getApplicationContext());
                        timePassedLayout.setVisibility(View.VISIBLE);
                        timePassedText.setText(categoryArray[position] + " can be ordered from " + DeliverySlot.getFormattedTimeSlotText(db.getSettingDataByCategory(categoryArray[position].trim().replaceAll(" ", "_")).getBeginHour(), db.getSettingDataByCategory(categoryArray[position].trim().replaceAll(" ", "_")).getBeginMinute(), db.getSettingDataByCategory(categoryArray[position].trim().replaceAll(" ", "_")).getEndHour(), db.getSettingDataByCategory(categoryArray[position].trim().replaceAll(" ", "_")).getEndMinute()) + ". Tap anywhere to dismiss.");
                    } else {
                        timePassedLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void removeOnPageChangeListener(MaterialTabs tabsStrip) {
        tabsStrip.setOnPageChangeListener(null);
    }

    /**
     * Maps the display density bucket to a multiplier: 1 for mdpi, 1.5 for hdpi, and 2, 3 and 4
     * for xhdpi, xxhdpi and xxxhdpi. Any other bucket, such as ldpi or tvdpi, also gives 1.
     */
    private double getScreenScaleFactor()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        double scale;
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        switch(metrics.densityDpi){
            case DisplayMetrics.DENSITY_HIGH:
                scale =1.5;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                scale =1;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                scale = 2;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                scale = 3;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                scale = 4;
                break;
            default:
                scale =1;
        }
        return scale;

    }
    /**
     * menuDateMap is keyed by the two-digit day of month shown in each date cell, and menuDayMap
     * by the short weekday. Both map to the raw menu date. Two menu dates with the same day of
     * month, or the same weekday, share a key, and the later one wins.
     */
    HashMap<String,String> menuDateMap;
    HashMap<String,String> menuDayMap;
    /**
     * Builds two parallel rows with one cell per menu date: day numbers in menuDatesLayout and
     * weekday names in menuDaysLayout. Child i of both rows belongs to the same date, and the
     * click handlers rely on that when they recolor the rows.
     */
    private void setupMenuDatesLayout() {
        menuDateMap= new HashMap<String, String>();
        menuDayMap = new HashMap<String, String>();
        for (int i = 0; i < menuDates.size(); i++) {
            menuDateMap.put(formattedMenuDates.get(i), menuDates.get(i));
            menuDayMap.put(formattedMenuDays.get(i), menuDates.get(i));

            final LinearLayout layoutDate = new LinearLayout(this);
            layoutDate.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Padding in pixels is the scale factor truncated to int, so 1.5 on hdpi becomes 1.
            int layoutPadding = (int) getScreenScaleFactor();
            layoutDate.setPadding(layoutPadding,0,layoutPadding,0);

            final LinearLayout layoutDay = new LinearLayout(this);
            layoutDay.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layoutDay.setPadding(layoutPadding,0,layoutPadding,0);

            final ProximaNovaRegularTextView dateTab = new ProximaNovaRegularTextView(this);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            dateTab.setLayoutParams(lp);
            dateTab.setBackgroundColor(Color.TRANSPARENT);
            dateTab.setGravity(Gravity.CENTER_HORIZONTAL);
            // Ten times the scale, truncated: 15 px on hdpi and 20 on xhdpi. The date cell gets
            // the smaller top and larger bottom padding, and the day cell the reverse.
            int textPadding = (int)(10*getScreenScaleFactor());
            dateTab.setPadding(textPadding,textPadding/2,textPadding,textPadding*2);
            dateTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            dateTab.setText(formattedMenuDates.get(i));

            final ProximaNovaRegularTextView dayTab = new ProximaNovaRegularTextView(this);
            TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            dayTab.setLayoutParams(lp2);
            dayTab.setBackgroundColor(Color.TRANSPARENT);
            dayTab.setGravity(Gravity.CENTER_HORIZONTAL);

            dayTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            dayTab.setText(formattedMenuDays.get(i).toUpperCase());
            dayTab.setPadding(textPadding,textPadding*2,textPadding,textPadding/2);
            dayTab.setClickable(true);

            dayTab.setTextColor(Color.parseColor("#42413e"));
            dateTab.setTextColor(Color.parseColor("#42413e"));
            if (i==0) {
                dateTab.setTextColor(getResources().getColor(R.color.theme));
                dayTab.setTextColor(getResources().getColor(R.color.theme));
            }

            // The day-cell and date-cell handlers below do the same thing. Both look up the raw
            // date through the date cell's text, so the day and the date in one column always
            // select the same menu date.
            dayTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    for (int childIndex = 0; childIndex < menuDatesLayout.getChildCount(); childIndex++) {

                        LinearLayout linearLayout = (LinearLayout) menuDatesLayout.getChildAt(childIndex);
                        LinearLayout linearLayout1 = (LinearLayout) menuDaysLayout.getChildAt(childIndex);
                        TextView date_Tab = (TextView) linearLayout.getChildAt(0);
                        TextView day_Tab = (TextView) linearLayout1.getChildAt(0);
                        date_Tab.setTextColor(Color.parseColor("#42413e"));
                        day_Tab.setTextColor(Color.parseColor("#42413e"));
                        hideDates();
                    }
                    dateTab.setTextColor(getResources().getColor(R.color.theme));
                    dayTab.setTextColor(getResources().getColor(R.color.theme));
                    Log.d("menuDateMapzozo",menuDateMap.get(dateTab.getText().toString()));
                    // orderDate is changed before the rebuild, so everything below works on the
                    // newly chosen date. The label shows "Today's Menu" for today, or else the
                    // long form that convertDate stored in dateFormattedDateMap.
                    orderDate = menuDateMap.get(dateTab.getText().toString());

                    if (orderDate.equalsIgnoreCase(todaysDate)) {
                        dateBar.setText("Today's Menu");
                    } else {
                        dateBar.setText(dateFormattedDateMap.get(dateTab.getText().toString()));
                    }
                    // For today the rebuild must come first: it reruns gotoSuitableTab, which
                    // refreshes the categoriesOrderable list that getCurrentCategory reads. The
                    // cart is cleared on every date switch, and updateBottomCart then refreshes
                    // the bar from the cart.
                    if (todaysDate.equalsIgnoreCase(orderDate)) {
                        recreateSlidingTabsWithNewData(0,true);
                        Cart.getInstance().clearCart();
                        DownloadDishMenu ddm = new DownloadDishMenu(orderDate,getCurrentCategory().trim().replaceAll(" ", "_"),MainActivity.this);
                        ddm.downloadDishForDate();
                        loadNewMenu(orderDate,getCurrentCategory().trim().replaceAll(" ","_"),true);
                    } else {
                        recreateSlidingTabsWithNewData(0,false);
                        Cart.getInstance().clearCart();
                        DownloadDishMenu ddm = new DownloadDishMenu(orderDate,categoryArray[0].trim().replaceAll(" ", "_"),MainActivity.this);
                        ddm.downloadDishForDate();
                        loadNewMenu(orderDate,categoryArray[0].trim().replaceAll(" ","_"),true);
                    }
                    updateBottomCart();
                }
            });
            dateTab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    for (int childIndex = 0; childIndex < menuDatesLayout.getChildCount(); childIndex++) {

                        LinearLayout linearLayout = (LinearLayout) menuDatesLayout.getChildAt(childIndex);
                        LinearLayout linearLayout1 = (LinearLayout) menuDaysLayout.getChildAt(childIndex);
                        TextView date_Tab = (TextView) linearLayout.getChildAt(0);
                        TextView day_Tab = (TextView) linearLayout1.getChildAt(0);
                        date_Tab.setTextColor(Color.parseColor("#42413e"));
                        day_Tab.setTextColor(Color.parseColor("#42413e"));
                        hideDates();
                    }
                    dateTab.setTextColor(getResources().getColor(R.color.theme));
                    dayTab.setTextColor(getResources().getColor(R.color.theme));
                    Log.d("menuDateMapzozo",menuDateMap.get(dateTab.getText().toString()));
                    orderDate = menuDateMap.get(dateTab.getText().toString());

                    if (orderDate.equalsIgnoreCase(todaysDate)) {
                        dateBar.setText("Today's Menu");
                    } else {
                        dateBar.setText(dateFormattedDateMap.get(dateTab.getText().toString()));
                    }
                    if (todaysDate.equalsIgnoreCase(orderDate)) {
                        recreateSlidingTabsWithNewData(0,true);
                        Cart.getInstance().clearCart();
                        DownloadDishMenu ddm = new DownloadDishMenu(orderDate,getCurrentCategory().trim().replaceAll(" ", "_"),MainActivity.this);
                        ddm.downloadDishForDate();
                        loadNewMenu(orderDate,getCurrentCategory().trim().replaceAll(" ","_"),true);
                    } else {
                        recreateSlidingTabsWithNewData(0,false);
                        Cart.getInstance().clearCart();
                        DownloadDishMenu ddm = new DownloadDishMenu(orderDate,categoryArray[0].trim().replaceAll(" ", "_"),MainActivity.this);
                        ddm.downloadDishForDate();
                        loadNewMenu(orderDate,categoryArray[0].trim().replaceAll(" ","_"),true);
                    }
                    updateBottomCart();
                }
            });

            layoutDate.addView(dateTab);
            layoutDay.addView(dayTab);
            menuDaysLayout.addView(layoutDay);
            menuDatesLayout.addView(layoutDate);
        }
    }

    /**
     * autoSwitchTab is cleared on the first manual page change. currentPage is the page being
     * shown, used by the filter icon and by applyFilters. actualPage is applyFilters' copy of it,
     * used to return to that page after the pager is rebuilt.
     */
    boolean autoSwitchTab = true;
    int currentPage = 0;
    int actualPage = 0;
    /**
     * Polls the local database until the downloaded dish count for this category and date equals
     * DownloadDishMenu.menu_size, checking once a second. Each call increments
     * newMenuStopDownloadingFlag, so there are 15 checks in total: calls 1 to 14 reschedule
     * themselves and call 15 shows the retry dialog. Each call drops the pending steps of any other
     * poll, so one poll runs at a time, the latest one started. The counter goes back to 0 on
     * success, when the loop gives up and when a tab change starts a new poll.
     */
    private void loadNewMenu(final String orderDate, final String category, final boolean autoSelTab) {
        Log.d("Menu", orderDate + " " + category);
        // Cancelling first keeps only one poll alive; the increment counts this check toward the
        // 15-check limit.
        menuPollHandler.removeCallbacksAndMessages(null);
        newMenuStopDownloadingFlag++;
        startProgressDialog();
        // A failed count query counts as zero dishes.
        db = new DBHelper(this.getApplicationContext());
        int size = 0;
        try {
            size = db.getDishesForPeriodAndDate(category.trim().replaceAll(" ", "_"), orderDate).size();
        } catch (Exception e) {
        }
        db.closeDB();
        // An empty result becomes -2 so it cannot equal menu_size while menu_size is 0, which is
        // the value it is set to after every success here. Without this, an empty table would
        // count as a complete download.
        if (size == 0) {
            size = -2;
        }
        Log.d("size", String.valueOf(size));
        Log.d("menuSize", String.valueOf(DownloadDishMenu.menu_size));
        // On success, the filters are rebuilt and restored before menu_size is reset. The tab
        // rebuild is delayed by a second on the same handler, so a newer poll can still cancel it.
        if (size == DownloadDishMenu.menu_size) {
            setupFilters();
            try {
                setValuesFromSharedPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DownloadDishMenu.menu_size = 0;
            menuPollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newMenuStopDownloadingFlag = 0;
                    try{
                        stopProgressDialog();
                        // The OtherAPIs flag is cleared before the calls, so only the first
                        // success in this activity triggers them.
                        if(shouldCallOtherAPIs()) {
                            SharedPreferences.Editor editor = callOtherAPIs.edit();
                            editor.putBoolean("shouldCall", false);
                            editor.commit();
                            callOtherAPIs();
                        }
                    }
                    catch (IllegalArgumentException e){
                        // If hiding the indicator throws IllegalArgumentException, the hide is
                        // tried once more a second later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopProgressDialog();
                            }
                        },1000);
                    }
                    Log.d("yoyo", String.valueOf(Arrays.asList(categoryArray).indexOf(category.trim().replaceAll("_", " "))));
                    // category arrives in "_" form and is turned back into spaces to find its tab.
                    // A name that is not in categoryArray gives -1.
                    recreateSlidingTabsWithNewData(Arrays.asList(categoryArray).indexOf(category.trim().replaceAll("_", " ")),autoSelTab);
                }
            }, 1000);

        } else if (newMenuStopDownloadingFlag <= 14) {
            menuPollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNewMenu(orderDate, category,autoSelTab);
                }
            }, 1000);
        } else {
            // After the 15th failed check the counter is reset, so the retry dialog's OK starts a
            // fresh 15-check poll. No dialog is shown while the activity is finishing.
            newMenuStopDownloadingFlag = 0;
            if(!isFinishing())
                retryDownloadingMenuDialogBox(this, "Error connecting to server", "We couldn't connect to our server, Tap OK to retry.", true,orderDate,category,autoSelTab);
        }
    }

    /**
     * OK restarts both the download and the poll, with the same date, category and autoSelTab. A
     * BadTokenException from show, which Android throws when the window token is no longer valid,
     * is ignored.
     */
    private void retryDownloadingMenuDialogBox(Context context, String title, String message, boolean status, final String orderDate, final String category,final boolean autoSelectTab) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    alertDialog.dismiss();
                    DownloadDishMenu ddm = new DownloadDishMenu(orderDate, category, MainActivity.this);
                    ddm.downloadDishForDate();
                    loadNewMenu(orderDate, category, autoSelectTab);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        try {
            alertDialog.show();
        }catch (WindowManager.BadTokenException e){

        }
    }

    /**
     * A missing key reads as false, so the calls can only be triggered after onCreate has set the
     * flag.
     */
    private boolean shouldCallOtherAPIs() {
        Log.d("shouldCallOtherAPI", String.valueOf(callOtherAPIs.getBoolean("shouldCall", false)));
        return callOtherAPIs.getBoolean("shouldCall", false);
    }

    /**
     * Returns minutes since midnight in Asia/Kolkata, whatever the device zone is. For example,
     * 14:25 gives 14 * 60 + 25 = 865.
     */
    public static int getCurrentMinuteOfDay() {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Asia/Kolkata");
        calendar.setTimeZone(tz);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int minuteNow = (currentHour * 60) + currentMinute;
        return minuteNow;

    }


    /**
     * Makes the bar visible when the cart has items but never hides it here. Both the cart total
     * and the cart icon toggle the sliding panel.
     */
    public void setupBottomCart(){
        bottomCart = (LinearLayout) findViewById(R.id.bottom_cart);
        cartQty = (TextView) findViewById(R.id.cartCounter);
        cartImage = (ImageView) findViewById(R.id.cartImage);
        cartTotal = (TextView) findViewById(R.id.cart_total);
        cartTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        checkoutButton = (ImageView) findViewById(R.id.checkout_button);

        if (Cart.getInstance().getQuantity() > 0) {
            bottomCart.setVisibility(View.VISIBLE);
        }

        cartTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        cartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
    }

    /**
     * Only the COLLAPSED state opens the panel; every other state, including anchored and hidden,
     * collapses it.
     */
    private void togglePanel() {
        PayloadBuilder builder = new PayloadBuilder();
        builder.putAttrInt("itemInCart",Cart.getInstance().getQuantity());
        MoEHelper.getInstance(MainActivity.this).trackEvent("CART_TOGGLED",builder.build());
        if (slidingCart.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingCart.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            slidingCart.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }


    /**
     * Refilters all categories into tabDishListMap through applyFilters(true). Before setupFilters
     * has run, adapterTypeSubType is still null, so applyFilters throws, the exception is caught
     * here and the previous lists stay.
     */
    public void populateDishesForPeriods() {
        db = new DBHelper(this.getApplicationContext());

        try {
            applyFilters(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The cutoff is read again on each rebuild, before setupSlidingTabs uses it through
            // gotoSuitableTab.
            cutOffMinutes = SplashActivity.cutOffMinTime;
        }
        catch (Exception e){
            cutOffMinutes = 0;
            e.printStackTrace();
        }
        Log.d("CUTOFFMIN", String.valueOf(cutOffMinutes));

        db.closeDB();
    }


    public void updateBottomCart() {
        Cart cart = Cart.getInstance();
        double subTotal = cart.getSubTotal();
        int mealCount = 0;
        // The count is the sum of the quantities, so two of one dish and one of another give 3.
        // The total is shown with two decimals, so 149.5 appears as 149.50.
        for (Map.Entry<Dish, Integer> entry : cart.getDishes().entrySet()) {
            mealCount += entry.getValue();
        }
        cartQty.setText(String.valueOf(mealCount));
        if (mealCount == 0) {
            cartTotal.setText(getResources().getString(R.string.Rs) + " 0");
        } else {
            DecimalFormat currencyFormat = new DecimalFormat("#0.00");
            cartTotal.setText(getResources().getString(R.string.Rs) + " " + currencyFormat.format(subTotal));
            itemCount = mealCount;
        }
    }


    // on place order button click
    public void goToNextActivityOnCheckout(View view) {
        // Routes the Place Order tap by comparing the cart subtotal with the first settings row.
        // With a minimum of 100 and a free-delivery threshold of 250: a subtotal of 80 shows the
        // minimum dialog, 180 shows the delivery-charge dialog, and 300 opens AddressActivity for
        // a logged-in user or SignInActivity otherwise. Any exception, such as an empty settings
        // table making get(0) throw, is caught and the tap does nothing more.
        try {

            checkForSignupFlow = "cart";
            db = new DBHelper(this.getApplicationContext());
            Cart cart = Cart.getInstance();
            // The minimum is read again here, so the cart uses the current setting instead of the
            // value from onCreate.
            cart.setMinimumOrderAmount(db.getSettingData().get(0)
                    .getMinimumOrderAmount());
            double subTotal = cart.getSubTotal();
            Log.d("minmumOrderAmount", String.valueOf(db.getSettingData().get(0).getMinimumOrderAmount()));
            double minimumOrderAmount = db.getSettingData().get(0).getMinimumOrderAmount();
            double minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            if (subTotal >= minimumOrderAmount) {
                User currentUser = db.getCurrentLoggedInUser();
                db.closeDB();
                if (subTotal >= minimumAmountToAvoidCharges) {
                    if (currentUser != null) {
                        Intent intent = new Intent(this, AddressActivity.class);
                        startActivityForResult(intent, ORDER_PLACE_REQUEST);
                    } else {
                        Intent intent = new Intent(this, SignInActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                } else {
                    showDeliveryChargesApplicableDialog(this, "message", false);
                }
            } else {
                showMinimumOrderAmountDialog(this, "Minimum Order Amount", "Your order amount should be at least Rs. " + String.valueOf((int) minimumOrderAmount), false);
            }

            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and takes any context. The dialog closes only through OK, and OK does nothing else.
     */
    public static void showMinimumOrderAmountDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }


    /**
     * The dialog cannot be cancelled; its only exit is OK, which clears LocalityPreferences, opens
     * UserLocationActivity2 and finishes this activity. Every caller therefore ends up back at
     * location selection.
     */
    public void showErrorOccurred(Context context,String title,String message,Boolean status){

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = MainActivity.this.getApplicationContext().getSharedPreferences("LocalityPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent(MainActivity.this,UserLocationActivity2.class);
                startActivity(intent);
                finish();
            }
        });
        try {
            alertDialog.show();
        }catch (WindowManager.BadTokenException e){

        }
    }

    /**
     * Rebuilds the left drawer for the current login state. It runs again after logout, after
     * wallet responses and on every resume, replacing the adapter and listeners each time.
     */
    public void setupDrawerList() {
        drawerListLeft = (RelativeLayout) findViewById(R.id.left_drawer);
        drawerList = (ExpandableListView) findViewById(R.id.navigationDrawerList);
        logoutButton = (TextView) findViewById(R.id.logoutButton);

        DBHelper db = new DBHelper(getApplicationContext());
        User userTobeLoggedOut = db.getCurrentLoggedInUser();
        if (userTobeLoggedOut == null) {
            logoutButton.setVisibility(View.INVISIBLE);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
        }
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout marks the users logged out in the DB, sets the credit totals to zero and
                // rebuilds the drawer, which then sets the logout button's visibility and item 0's
                // text from the DB's current user.
                MoEHelper.getInstance(MainActivity.this).logoutUser();
                DBHelper db = new DBHelper(MainActivity.this.getApplicationContext());
                User userTobeLoggedOut = db.getCurrentLoggedInUser();
                db.setAllOtherUsersAsLoggedOut(userTobeLoggedOut);
                db.logOutUser(userTobeLoggedOut);
                creditAmount = 0;transactionalCredits=0;promotionalCredits=0;
                setupDrawerList();


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Successfully Logged Out").setCancelable(true).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.show();
                // The message view exists only after the dialog is shown, so the centering has to
                // come after show.
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alert.show();
            }
        });


        populateDrawerList();

        drawerAdapter = new NavigationDrawerAdapter(this, drawerItemList, listDataChild);
        drawerList.setAdapter(drawerAdapter);

        // Drawer groups act as buttons: expanding the group at a position opens that position's
        // screen, so the positions must match the order of R.array.drawer_options. Where a screen
        // needs a user and none is logged in, LoginActivity is opened with a proceedToWhere extra
        // and checkForSignupFlow is set for the continuation.
        drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                if (groupPosition == 0) {
                    DBHelper db = new DBHelper(getApplicationContext());
                    User currentUser = db.getCurrentLoggedInUser();
                    db.closeDB();
                    if (currentUser != null) {
                        Intent intent = new Intent(MainActivity.this, UserProfileActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("proceedToWhere", "goToProfile");
                        checkForSignupFlow = "goToProfile";
                        startActivity(intent);
                    }
                }
                if (groupPosition == 1) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (groupPosition == 2) {
                    Intent notificationIntent = new Intent(MainActivity.this, NotificationAndOfferActivity.class);
                    startActivity(notificationIntent);
                }
                if (groupPosition == 3) {

                    DBHelper db = new DBHelper(getApplicationContext());
                    if (db.getCurrentLoggedInUser() != null) {
                        db.closeDB();
                        Intent intent = new Intent(MainActivity.this, MyOrdersActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("proceedToWhere", "goToOrder");
                        checkForSignupFlow = "goToOrder";
                        startActivity(intent);

                    }
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (groupPosition == 4) {

                    DBHelper db = new DBHelper(getApplicationContext());
                    if (db.getCurrentLoggedInUser() != null) {
                        db.closeDB();
                        Intent intent = new Intent(MainActivity.this, BiteBuckActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("proceedToWhere", "goToBiteBucks");
                        checkForSignupFlow = "gotoBiteBucks";
                        startActivity(intent);

                    }
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (groupPosition == 5) {
                    //code for refer
                    PayloadBuilder builder = new PayloadBuilder();
                    builder.putAttrString("opened", "refer");
                    MoEHelper.getInstance(MainActivity.this).trackEvent("Referral", builder.build());
                    DBHelper db = new DBHelper(getApplicationContext());
                    if (db.getCurrentLoggedInUser() != null) {
                        db.closeDB();
                        Intent intent = new Intent(MainActivity.this, ReferActivity.class);
                        startActivityForResult(intent, 5);
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("proceedToWhere", "goToRefer");
                        checkForSignupFlow = "goToRefer";
                        startActivity(intent);

                    }
                }
                if (groupPosition == 6) {
                    Intent supportIntent = new Intent(MainActivity.this, SupportActivity.class);
                    startActivity(supportIntent);
                }
                if (groupPosition == 7) {
                    Intent aboutIntent = new Intent(MainActivity.this, AboutUsActivity.class);
                    startActivity(aboutIntent);
                }


            }
        });
    }

    // Adding drawer item
    public void populateDrawerList() {
        // Uses the db field opened in onCreate for the login check below. Item 0 greets the
        // logged-in user by first name, or shows "My Account" with a LOGIN/SIGNUP label. Item 4
        // carries the credit balance, the Rs string followed directly by creditAmount. All other
        // items get no extra text.
        listDataChild = new HashMap<DrawerItem, List<String>>();
        drawerItemList = new ArrayList<DrawerItem>();

        TypedArray drawerOptions = getResources().obtainTypedArray(
                R.array.drawer_options);
        TypedArray drawerOptionIcons = getResources().obtainTypedArray(
                R.array.drawer_option_icons);

        int drawerSize;
        // Both branches use the full option count, so the login state changes only the item texts,
        // never the number of items.
        if (db.getCurrentLoggedInUser() != null) {
            drawerSize = drawerOptions.length();

        } else {
            drawerSize = drawerOptions.length();
        }

        for (int index = 0; index < drawerSize; index++) {
            String optionText = drawerOptions.getString(index);
            int optionIconResourceId = drawerOptionIcons.getResourceId(index,
                    -1);
            if (index == 4) {
                drawerItemList.add(new DrawerItem(optionText,
                        optionIconResourceId, getResources().getString(R.string.Rs) + creditAmount));
            }
            else if (index == 0){
                DBHelper db = new DBHelper(getApplicationContext());
                String userName;
                if (db.getCurrentLoggedInUser() != null) {
                    userName = "Hi "+ db.getCurrentLoggedInUser().getFirstName()+"!";
                    drawerItemList.add(new DrawerItem(userName,
                            optionIconResourceId, ""));
                } else {
                    userName = "My Account";
                    drawerItemList.add(new DrawerItem(userName,
                            optionIconResourceId, "LOGIN/SIGNUP"));
                }
                db.closeDB();
            }
            else {
                drawerItemList.add(new DrawerItem(optionText,
                        optionIconResourceId, ""));
            }
        }
        // The typed arrays are recycled once their strings and resource IDs have been read.
        drawerOptions.recycle();
        drawerOptionIcons.recycle();
    }

    /**
     * Both drawer callbacks refresh the options menu. Closing rebuilds the drawer items, so a
     * login or credit change shows the next time it opens. Opening records an analytics event and
     * requests the wallet, whose callback rebuilds the drawer again.
     */
    public void setupDrawerToggle() {
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                populateDrawerList();
                drawerAdapter = new NavigationDrawerAdapter(MainActivity.this, drawerItemList, listDataChild);
                drawerList.setAdapter(drawerAdapter);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                PayloadBuilder builder = new PayloadBuilder();
                builder.putAttrBoolean("isLoggedIn",new DBHelper(getApplicationContext()).getCurrentLoggedInUser() != null);
                MoEHelper.getInstance(MainActivity.this).trackEvent("DRAWER_OPENED",builder.build());
                callReferralApi();
            }
        };
        // syncState is posted so that it runs after the drawer layout has restored its state and
        // the toggle icon matches it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Runs only for a logged-in user. It requests the wallet with the user's objectId and
     * totalCredits=yes, and its callback rebuilds the drawer, also after a failed request.
     */
    public void callReferralApi(){
        try {
            DBHelper db = new DBHelper(this.getApplicationContext());
            if (db.getCurrentLoggedInUser() != null) {
                String objectId = db.getCurrentLoggedInUser().getObjectId();
                db.closeDB();
                startTime = System.currentTimeMillis();
                VolleySingleton volleyInstance = VolleySingleton.getInstance(this.getApplicationContext(), this);
                volleyInstance.addToRequestQueue(getReferralJsonObjectRequest(walletApiUrl+"?userId="+objectId + "&totalCredits=yes","referral", new Runnable() {
                    @Override
                    public void run() {
                        setupDrawerList();
                        populateDrawerList();
                    }
                }));

            }
            db.closeDB();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the same wallet request without a callback; its response handler updates the credits
     * and then goes on to the app-rating check.
     */
    private void callReferralAndAppRatingAPI() {
        try {
            DBHelper db = new DBHelper(this.getApplicationContext());
            if (db.getCurrentLoggedInUser() != null) {
                String objectId = db.getCurrentLoggedInUser().getObjectId();
                db.closeDB();
                startTime = System.currentTimeMillis();
                VolleySingleton volleyInstance = VolleySingleton.getInstance(this.getApplicationContext(), this);
                volleyInstance.addToRequestQueue(getReferralAndAppRatingJsonObjectRequest(walletApiUrl+"?userId="+objectId + "&totalCredits=yes","referral"));

            }
            db.closeDB();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The analytics event is sent even when no dialog follows. The dialog needs a non-empty order
     * id, cannot be cancelled, and its only button opens ReviewActivity for that order.
     */
    public void askUserToRatePreviousOrder(final String previousUnratedOrderObjectId) {
        PayloadBuilder builder = new PayloadBuilder();
        MoEHelper.getInstance(MainActivity.this).trackEvent("RATE_DIALOG_SHOWN",builder.build());
        if (previousUnratedOrderObjectId != null) {
            try {
                if (!previousUnratedOrderObjectId.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Rate Your Previous Order")
                            .setCancelable(false)
                            .setMessage(
                                    "Please take a moment to rate your previous order with Bite Club")
                            .setPositiveButton("Rate", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(MainActivity.this, ReviewActivity.class);
                                    intent.putExtra("orderObjectId", previousUnratedOrderObjectId);
                                    startActivity(intent);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_email).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The filter icon shows as enabled when the current tab's filtered list size differs from the
     * tab's full dish count in the DB, that is, when the filters change what is listed. Any error,
     * such as having no list for the current page, shows the disabled icon.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem filterItemActionBar = menu.findItem(R.id.action_filter);

        try {
            db = new DBHelper(this.getApplicationContext());

            Log.d("DishCount: ","Database = "+ db.getDishCountForDateAndPOD(orderDate,categoryArray[currentPage].trim().replaceAll(" ", "_")));
            Log.d("DishCount: ", "Adapter = " + getAdapterCount());
            if (db.getDishCountForDateAndPOD(orderDate, categoryArray[currentPage].trim().replaceAll(" ", "_")) == getAdapterCount()) {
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

    /**
     * Throws NullPointerException when tabDishListMap has no list for currentPage;
     * onPrepareOptionsMenu catches it.
     */
    private int getAdapterCount() throws Exception{
        return tabDishListMap.get(currentPage).size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu in a static field so it can be reached outside this callback.
        savedMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle gets the first chance at the home button. The filter item opens the right
     * drawer and still passes to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDrawerMenuItemSelected;

        if (drawerToggle.onOptionsItemSelected(item)) {
            isDrawerMenuItemSelected = true;
        } else {
            if(item.getItemId() == R.id.action_filter) {
                drawerLayout.openDrawer(filterDrawer);
            }
            isDrawerMenuItemSelected = super.onOptionsItemSelected(item);
        }
        return isDrawerMenuItemSelected;
    }
    /**
     * Handles two requests, told apart by tag. "referral" parses the wallet and then starts the
     * app-rating check; any other tag reads the rating answer. Errors are only logged.
     */
    private JsonObjectRequest getReferralAndAppRatingJsonObjectRequest(final String walletApiUrl, final String tag) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(walletApiUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(tag+"APITIME", String.valueOf(System.currentTimeMillis() - startTime));
                        Log.d("walletapiurl",walletApiUrl);
                        try {
                            Log.d("Response", jsonObject.toString());
                            if (tag.equalsIgnoreCase("referral")) {
                                // totalCredits is stored in promotionalCredits before
                                // transactionalCredits is read, so a response without
                                // transactionalCredits still keeps it. For example, a totalCredits
                                // of 50 with no transactionalCredits gives 50 + 0 = 50.
                                try {
                                    promotionalCredits = jsonObject.getInt("totalCredits");
                                    transactionalCredits = jsonObject.getInt("transactionalCredits");
                                }catch (Exception e){
                                    transactionalCredits=0;
                                }
                                // A missing creditApplyLimit or creditApplyLimitType throws to the
                                // outer catch, which leaves creditAmount and the drawer unchanged
                                // and skips the rating check.
                                creditApplyLimit = jsonObject.getInt("creditApplyLimit");
                                creditApplyLimitType = jsonObject.getString("creditApplyLimitType");
                                creditAmount = promotionalCredits + transactionalCredits;
                                setupDrawerList();
                                populateDrawerList();
                                checkIfUserRatedAppOnPlayStore();
                            }
                            else {
                                // The store rating dialog appears only when the server reports the
                                // app as not rated and ReviewAdapter's flag is set. The flag is
                                // cleared right after, so the dialog shows at most once each time
                                // the flag is set.
                                if (!jsonObject.getBoolean("rated")){
                                    Log.d("showPlayStoreRateDialog", String.valueOf(ReviewAdapter.showPlayStoreRateDialog));
                                    if(ReviewAdapter.showPlayStoreRateDialog){
                                        DBHelper db = new DBHelper(getApplicationContext());
                                        User user = db.getCurrentLoggedInUser();
                                        JSONObject userObject = new JSONObject();
                                        try {
                                            userObject.put("id", user.getObjectId());
                                            userObject.put("ratedAppOnStore", true);
                                        }catch(JSONException e){
                                            e.printStackTrace();
                                        }

                                        if(!isFinishing())
                                            showRateDialog(MainActivity.this,userObject);
                                        ReviewAdapter.showPlayStoreRateDialog = false;

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("textError", volleyError.toString());


                    }
                }
        );
        return jsonObjectRequest;
    }

    /**
     * Same as the wallet branch above but without the app-rating follow-up. It is used when the
     * drawer opens (then rebuilds the drawer) and by CheckoutActivity (then shows the totals); then
     * runs after an error too.
     */
    static JsonObjectRequest getReferralJsonObjectRequest(final String walletApiUrl, final String tag, final Runnable then) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(walletApiUrl,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(tag+"APITIME", String.valueOf(System.currentTimeMillis() - startTime));
                        Log.d("walletapiurl",walletApiUrl);
                        try {
                            Log.d("Response", jsonObject.toString());
                            if (tag.equalsIgnoreCase("referral")) {
                                try {
                                    promotionalCredits = jsonObject.getInt("totalCredits");
                                    transactionalCredits = jsonObject.getInt("transactionalCredits");
                                }catch (Exception e){
                                    transactionalCredits=0;
                                }
                                creditApplyLimit = jsonObject.getInt("creditApplyLimit");
                                creditApplyLimitType = jsonObject.getString("creditApplyLimitType");
                                creditAmount = promotionalCredits + transactionalCredits;
                                // then runs here only when the parse above succeeds for the
                                // referral tag. The error listener below runs it as well.
                                then.run();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("textError", volleyError.toString());
                        then.run();
                    }
                }
        );
        return jsonObjectRequest;
    }

    /**
     * The left drawer is closed when the activity pauses, so it is shut when the user returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause(this);
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * On resume, the date strip collapses, the menu reloads if shouldRefreshList was set, the
     * locality title and the filter icon refresh, and the drawer and cart bar are rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideDates();

        mHelper.onResume(this);
        // Makes the same download choice as onCreate: the current tab for today, the first
        // category for any other date.
        if (shouldRefreshList) {
            shouldRefreshList = false;
                if (orderDate.equalsIgnoreCase(todaysDate)) {
                    Log.d("viewPagerCurrentItem", String.valueOf(viewPager.getCurrentItem()) + categoryArray[(viewPager.getCurrentItem())]);
                    DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[viewPager.getCurrentItem()].trim().replaceAll(" ", "_"), this);
                    ddm.downloadDishForDate();
                    loadNewMenu(orderDate, categoryArray[viewPager.getCurrentItem()].trim().replaceAll(" ", "_"), false);
                } else {
                    DownloadDishMenu ddm = new DownloadDishMenu(orderDate, categoryArray[0].trim().replaceAll(" ", "_"), this);
                    ddm.downloadDishForDate();
                    loadNewMenu(orderDate, categoryArray[0].trim().replaceAll(" ", "_"), true);
                }
        }
        // A null locality makes toUpperCase throw, and the title then reads "Unidentified
        // Location".
        try {
            titleLocality = (TextView) mToolbar.findViewById(R.id.locality_name_toolbar);
            titleLocality.setText(userLoc.toUpperCase());
        }
        catch (Exception e){
            titleLocality.setText("Unidentified Location");
        }
        addressRoute = "Menu";

        // Invalidating the menu reruns onPrepareOptionsMenu, which updates the filter icon.
        invalidateOptionsMenu();

        timeStampStart = System.currentTimeMillis();

        // Without a hub, the activity goes back to location selection through onBackPressed.
        if(SplashActivity.hubId == null)
            onBackPressed();

        setupDrawerList();
        populateDrawerList();
        setupBottomCart();

    }

    /**
     * Finds the categories that can be ordered right now. A category counts only when the current
     * minute lies strictly between (begin - cutOffMinutes) and (end - cutOffMinutes). For example,
     * with a 12:00 to 15:00 window and a 30 minute cutoff, it is orderable strictly between minute
     * 690 and 870, that is 11:30 to 14:30 IST. categoriesOrderable is cleared and then holds the
     * matches, with "_" for spaces as the settings store them; matches are also added to
     * pageNumberCategoryMap. mode ends up as the last match.
     */
    private void gotoSuitableTab(ArrayList<String> validCategories, boolean autoSwitchTab) {
        // orderablePageIndex collects the tab indexes of the matching categories and is sorted
        // after each match.
        ArrayList<Integer> orderablePageIndex = new ArrayList<Integer>();
        categoriesOrderable.clear();
        DBHelper db = new DBHelper(this.getApplicationContext());
        Log.d("size", String.valueOf(validCategories.size()));
        for (String category : validCategories) {
            Setting data = db.getSettingDataByCategory(category);
            // Both bounds are strict, so at exactly the shifted begin minute or the shifted end
            // minute the category is not orderable.
            if ((data.getEndHour() * 60 + data.getEndMinute()
                    - cutOffMinutes)  > getCurrentMinuteOfDay() && (data.getBeginHour() * 60 + data.getBeginMinute()
                    - cutOffMinutes)  <  getCurrentMinuteOfDay()  ) {
                pageNumberCategoryMap.put(Arrays.asList(categoryArray).indexOf(category), category);
                if(!orderablePageIndex.contains(Arrays.asList(categoryArray).indexOf(category)))
                    orderablePageIndex.add(Arrays.asList(categoryArray).indexOf(category));

                mode = category;
                if (!(categoriesOrderable.contains(category.replaceAll(" ", "_")))) {
                    categoriesOrderable.add(category.replaceAll(" ", "_"));
                }
                Log.d("mode", category);
                for(int i : orderablePageIndex)
                    Log.d("orderablePageIndex", String.valueOf(i));
                Collections.sort(orderablePageIndex);
                for(int i : orderablePageIndex)
                    Log.d("orderablePageSorted", String.valueOf(i));
                // setCurrentTab runs after every match on the sorted list, so the final jump lands
                // on the lowest orderable tab index.
                if(autoSwitchTab)
                    setCurrentTab(orderablePageIndex);

            }

        }
        // A copy of pageNumberCategoryMap sorted by page index.
        sortedPageNumberCategoryMap = new TreeMap<Integer, String>(pageNumberCategoryMap);
    } private void setCurrentTab(ArrayList<Integer> orderablePageIndex) {
        if(todaysDate.equalsIgnoreCase(orderDate)) {
            viewPager.setCurrentItem(orderablePageIndex.get(0), true);
            currentPage = orderablePageIndex.get(0);
        }
        else {
            viewPager.setCurrentItem(0);
            currentPage = 0;
        }
    }

    /**
     * Uses the device's default time zone, unlike getCurrentMinuteOfDay.
     */
    public int getCurrentHourOfTheDay() {

        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        return currentHour;

    }

    /**
     * Returns the minute within the hour, 0 to 59, in the device's default time zone, not the
     * number of minutes since midnight.
     */
    public int getCurrentMinuteOfTheDay() {
        Calendar calendar = Calendar.getInstance();
        int currentMinute = calendar.get(Calendar.MINUTE);
        return currentMinute;

    }

    /**
     * Static map from page index to category for the orderable tabs, in ascending page order. Each
     * gotoSuitableTab run replaces it.
     */
    static Map<Integer, String> sortedPageNumberCategoryMap;
    HashMap<Integer, String> pageNumberCategoryMap = new HashMap<Integer, String>();

    /**
     * Second step of the rating chain. For a logged-in user it sends the appRating request through
     * the same builder with tag "appRating", which lands in the builder's non-referral branch.
     */
    private void checkIfUserRatedAppOnPlayStore() {

        DBHelper db = new DBHelper(getApplicationContext());
        if(db.getCurrentLoggedInUser() != null) {
            String objectId = db.getCurrentLoggedInUser().objectId;

            VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
            volleyInstance.addToRequestQueue(
                    getReferralAndAppRatingJsonObjectRequest(SplashActivity.serverApiUrl + "appRating?userId=" + objectId, "appRating")
            );
        }
        db.closeDB();
    }

    /**
     * On return to this screen, the promo discount is reset, the Volley cache is emptied and the
     * cart bar is refreshed from the current cart.
     */
    @Override
    protected void onRestart() {
        Cart.getInstance().setPromoDiscount(0);
        VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue().getCache().clear();
        updateBottomCart();
        super.onRestart();
    }

    /**
     * The shared cart is cleared whenever this activity is destroyed.
     */
    @Override
    protected void onDestroy(){
        Cart.getInstance().clearCart();

        super.onDestroy();
    }

    /**
     * An IllegalArgumentException from the superclass is swallowed.
     */
    @Override
    public void onDetachedFromWindow(){
        try {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e) {
        }
    }

    /**
     * Back first closes the left drawer, then collapses an expanded cart. Otherwise it starts
     * UserLocationActivity2 in a cleared task with EXIT set, and finishes. The catch runs that
     * last step after any failure above, such as views that are not yet bound.
     */
    @Override
    public void onBackPressed(){
        try{
            if(drawerLayout.isDrawerOpen(drawerListLeft)){
                drawerLayout.closeDrawer(drawerListLeft);
            }
            else if(slidingCart.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                slidingCart.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            else {
                Intent i = new Intent(MainActivity.this, UserLocationActivity2.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("EXIT",true);
                startActivity(i);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            Intent i = new Intent(MainActivity.this, UserLocationActivity2.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("EXIT",true);
            startActivity(i);
            finish();
        }
    }

    /**
     * Converts using the system display density, truncating toward zero; 16 dp at density 3.0
     * gives 48 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The dialog is kept in the alertDialog field so the button listener can dismiss it. It cannot
     * be cancelled, so the pre-order button is the only way on. The button clears the cart, then
     * downloads and polls the first category for the first menu date.
     */
    private void showClosedTodayPreOrderDialog(ArrayList<String> formattedMenuDates) {
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View custom_view = layoutInflater.inflate(R.layout.preorder_alert_layout,
                null);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        Button preDateButton = (Button) custom_view.findViewById(R.id.preOrderAlertbutton);
        preDateButton.setText("Pre-order for "+ formattedMenuDates.get(0));

        preDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Cart.getInstance().clearCart();
                DownloadDishMenu ddm = new DownloadDishMenu(menuDates.get(0),categoryArray[0].trim().replaceAll(" ", "_"),MainActivity.this);
                ddm.downloadDishForDate();
                loadNewMenu(menuDates.get(0),categoryArray[0].trim().replaceAll(" ","_"),true);
            }
        });
        alertDialogBuilder.setView(custom_view);
        alertDialogBuilder.setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Appends to the formattedMenuDates field rather than to a new list, and returns that field.
     * Each yyyyMMdd entry adds its two-digit day of month, and stores the full weekday name with
     * the day and short month in dateFormattedDateMap for the date bar. An entry that fails to
     * parse leaves date null; the formatting then throws, the exception is caught, and nothing is
     * added for that entry. Names use the default locale.
     */
    public ArrayList<String> convertDate(ArrayList<String> menuDate) {
        for (String s : menuDate) {
            Date date = null;
            String formattedDate = null;
            SimpleDateFormat informatter = new SimpleDateFormat("yyyyMMdd");
            try {
                date = informatter.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat outFormatter = new SimpleDateFormat("dd");
            try {
                formattedDate = outFormatter.format(date);
                formattedMenuDates.add(formattedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat outFormatter2 = new SimpleDateFormat("EEEE (dd MMM)");
            try {
                String formattedDateText = outFormatter2.format(date);
                dateFormattedDateMap.put(formattedDate, formattedDateText);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return formattedMenuDates;
    }

    /**
     * Appends each entry's short weekday name, in the default locale, to the formattedMenuDays
     * field, and returns that field. An unparsable entry adds nothing.
     */
    public ArrayList<String> convertDay(ArrayList<String> menuDay) {
        for (String s : menuDay) {
            Date date = null;
            SimpleDateFormat informatter = new SimpleDateFormat("yyyyMMdd");
            try {
                date = informatter.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat outFormatter = new SimpleDateFormat("EEE");
            try {
                String formattedDay = outFormatter.format(date);
                formattedMenuDays.add(formattedDay);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return formattedMenuDays;
    }
    String userLoc;

    /**
     * Goes back to location selection with a slide-from-left transition, then finishes this
     * activity.
     */
    public void goToLocationActivityAgain(View v) {
        Intent i = new Intent(MainActivity.this,UserLocationActivity2.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    // The low-priced dishes of the same menu, from the cart bar.
    public void goToSidesMenu(View v) {
        Intent i = new Intent(MainActivity.this, SidesMenuActivity.class);
        // Copies every extra of this activity's launching intent, then overwrites orderDate with
        // the date chosen on the strip.
        i.putExtras(getIntent());
        i.putExtra("orderDate", orderDate);
        startActivity(i);
    }

    /**
     * The ConnectionDetector dialog is dismissed, if it is showing, before the activity stops.
     */
    @Override
    public void onStop(){
        mHelper.onStop(this);
        if(ConnectionDetector.alertDialog!=null && ConnectionDetector.alertDialog.isShowing())
            ConnectionDetector.dismissDialog();
        super.onStop();
    }
    /**
     * The content comes from the SplashActivity interstitial fields. The button dismisses the
     * dialog; when the link text equals a category name in categoryArray it switches to that tab,
     * and any other link opens NotificationAndOfferActivity. Glide shows the placeholder until the
     * image loads.
     */
    protected void showBadWeatherOrNotificationDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_bad_weather);
        ImageView interstitialImage = (ImageView)dialog.findViewById(R.id.imgBadWeather);
        TextView interstitialTxt = (TextView)dialog.findViewById(R.id.txtBadWeather);
        TextView interstitialTitle = (TextView)dialog.findViewById(R.id.titleBadWeather);
        TextView interstitialButtonText = (TextView)dialog.findViewById(R.id.btnBadWeatherButton);
        interstitialButtonText.setVisibility(View.VISIBLE);
        interstitialButtonText.setText(SplashActivity.interstitialNotificationButtonText);
        interstitialButtonText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if(Arrays.asList(categoryArray).contains(SplashActivity.interstitialNotificationGotoLink)){
                            viewPager.setCurrentItem(Arrays.asList(categoryArray).indexOf(SplashActivity.interstitialNotificationGotoLink));
                        }
                        else {
                            Intent i = new Intent(MainActivity.this, NotificationAndOfferActivity.class);
                            startActivity(i);
                        }
                    }
                }
        );
        interstitialTxt.setText(SplashActivity.interstitialNotificationText);
        interstitialTitle.setText(SplashActivity.interstitialNotificationTitle);
        Glide.with(this).load(SplashActivity.interstitialNotificationImageLink).placeholder(R.drawable.banner_placeholder).into(interstitialImage);
        dialog.show();
    }

    /**
     * RATE NOW posts the user's rated flag, and the store page opens once that post answers. NOT
     * NOW only closes the dialog.
     */
    public void showRateDialog(final Context context, final JSONObject user) {
        AlertDialog.Builder builder= new AlertDialog.Builder(context)
                .setTitle("Rate on PlayStore")
                .setMessage("We would love to have your feedback on playstore !")
                .setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(context != null) {
                            uploadAppRatedStatusToBackend(context,user);

                        }
                    }
                })
                .setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    private void uploadAppRatedStatusToBackend(Context context, JSONObject userJson) {
        Log.d("uploading", "status");
        VolleySingleton volleyInstance = VolleySingleton.getInstance(context.getApplicationContext(), context);
        volleyInstance.addToRequestQueue(
                createUserJsonObjectRequest(SplashActivity.serverApiUrl + "user", userJson));
    }

    /**
     * Both the response handler and the error handler open this app's store page: the store app
     * URI when the com.android.vending package is installed, the web store URL otherwise. The
     * retry policy allows no retries.
     */
    private JsonObjectRequest createUserJsonObjectRequest(String url, JSONObject requestJson) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("response",response.toString());
                        String link = "market://details?id=";
                        try {
                            MainActivity.this.getPackageManager().getPackageInfo("com.android.vending", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            //Not installed play store
                            link = "https://play.google.com/store/apps/details?id=";
                        }
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link + MainActivity.this.getPackageName())));

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("error", volleyError.toString());
                        String link = "market://details?id=";
                        try {
                            MainActivity.this.getPackageManager().getPackageInfo("com.android.vending", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            //Not installed play store
                            link = "https://play.google.com/store/apps/details?id=";
                        }
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link + MainActivity.this.getPackageName())));


                    }
                }
        );
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));
        return jsonRequest;
    }


    /**
     * Restores the saved filter choices after setupFilters has reset everything. Cuisine positions
     * are toggled rather than set, so this relies on every item being unchecked first. A saved
     * entry that is not a number, such as the empty string applyFilters saves for no selection,
     * throws NumberFormatException and is skipped.
     */
    private void setValuesFromSharedPreferences() {
        if (pref.getStringSet("cuisineSelected",null)!=null) {
            for (String s : pref.getStringSet("cuisineSelected",null)) {
                try {
                    adapterTypeSubType.toggleChecked(Integer.parseInt(s));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(pref.getString("sortBasis", "available").equalsIgnoreCase("price")){
            sortBasis = "price";
            sortPrice.setImageResource(R.drawable.ic_sort_activated);
        }
        else {
            sortBasis = "available";
            sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
        }

        if(pref.getBoolean("excludeBasis",false)){
            excludeSoldOutBasis = true;
            excludeSoldOut.setImageResource(R.drawable.ic_filter_available_activated);
        } else {
            excludeSoldOutBasis = false;
            excludeSoldOut.setImageResource(R.drawable.ic_filter_available_inactive);
        }

        // A saved value containing both "1" and "0" restores both types; one containing only "1"
        // or only "0" restores that type; no saved value means both. The substring tests work on
        // the stored IN-list form, such as ('0','1').
        if(pref.getString("typeBasis", null)!=null) {
            typeVeg.setImageResource(R.drawable.ic_veg_activated);
            typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
            if (pref.getString("typeBasis", null).contains("1") && pref.getString("typeBasis", null).contains("0")) {
                typeBasis = "('0','1')";
                typeVeg.setImageResource(R.drawable.ic_veg_activated);
                typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
            } else {
                if (pref.getString("typeBasis", null).contains("1")) {
                    typeBasis = "('1')";
                    typeVeg.setImageResource(R.drawable.ic_veg_activated);
                    typeNonVeg.setImageResource(R.drawable.ic_nv_inactive);
                } else {
                    typeBasis = "('0')";
                    typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                    typeVeg.setImageResource(R.drawable.ic_veg_inactive);
                }
            }
        } else {
            typeBasis = "('0','1')";
            typeVeg.setImageResource(R.drawable.ic_veg_activated);
            typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
        }
        // The upper price is restored only when it differs from 500, and the seek bar is moved to
        // match.
        if(pref.getInt("priceBasisUpper",500)!=500){
            priceBasisUpper = pref.getInt("priceBasisUpper", 500);
            priceSeekBar.setProgress(priceBasisUpper);
        }
    }
    /**
     * The veg and non-veg icons work as a pair with three states: ('0','1'), ('1') and ('0').
     * Turning off the only remaining type switches back to both instead, so at least one type
     * always stays selected. '1' goes with the veg icon active and '0' with the non-veg icon
     * active.
     */
    private void setSortTypeSection() {
        typeVeg = (ImageView) findViewById(R.id.vegCheck);
        typeNonVeg = (ImageView) findViewById(R.id.nonVegCheck);

        typeBasisList = new ArrayList<String>();
        // Veg tap: from ('1') it turns non-veg back on; from both it drops veg, leaving ('0');
        // from any other value, including the initial "none", it sets both.
        typeVeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBasis.equalsIgnoreCase("('1')")) {
                    typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                    typeBasis = "('0','1')";
                } else {
                    if (typeBasis.equalsIgnoreCase("('0','1')")) {
                        typeVeg.setImageResource(R.drawable.ic_veg_inactive);
                        typeBasis = "('0')";
                    } else {
                        typeVeg.setImageResource(R.drawable.ic_veg_activated);
                        typeBasis = "('0','1')";
                    }
                }
            }
        });
        // Non-veg tap mirrors the veg tap: from ('0') it turns veg back on; from both it drops
        // non-veg, leaving ('1'); from anything else it sets both.
        typeNonVeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBasis.equalsIgnoreCase("('0')")) {
                    typeVeg.setImageResource(R.drawable.ic_veg_activated);
                    typeBasis = "('0','1')";
                } else {
                    if (typeBasis.equalsIgnoreCase("('0','1')")) {
                        typeNonVeg.setImageResource(R.drawable.ic_nv_inactive);
                        typeBasis = "('1')";
                    } else {
                        typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
                        typeBasis = "('0','1')";
                    }
                }
            }
        });
    }

    /**
     * These toggles change only the static bases and the icons. The dish lists change only when
     * Apply runs applyFilters.
     */
    private void setSortAndExcludeSoldOutSection() {
        sortPrice = (ImageView)findViewById(R.id.priceSort);
        excludeSoldOut = (ImageView)findViewById(R.id.excludeSoldOut);
        sortPrice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(sortBasis.equalsIgnoreCase("price")){
                    sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
                    sortBasis = "available";
                } else {
                    sortPrice.setImageResource(R.drawable.ic_sort_activated);
                    sortBasis = "price";
                }
            }
        });
        excludeSoldOut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(excludeSoldOutBasis){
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
     * bannerImages is filled from the DB in onCreate. dishesList is scratch storage reused by
     * applyFilters.
     */
    List<String> bannerImages = new ArrayList<String>();
    List<Dish> dishesList = new ArrayList<Dish>();

    /**
     * The cuisine list is the DB's shown subtypes followed by its shown types. "Continental" and
     * "Oriental" are displayed as "Global" and "Pan-Asian" and move to the end of the subtypes;
     * applyFilters maps them back. Saved cuisine selections are positions in this list, so any
     * change to its order changes which items they restore.
     */
    public void setCuisineLists() {
        try {
            DBHelper db = new DBHelper(this.getApplicationContext());
            typeSubTypeList = db.getToBeShownDishSubTypes();
            if (typeSubTypeList.contains("Continental")) {
                typeSubTypeList.remove("Continental");
                typeSubTypeList.add("Global");
            }
            if (typeSubTypeList.contains("Oriental")) {
                typeSubTypeList.remove("Oriental");
                typeSubTypeList.add("Pan-Asian");
            }
            typeSubTypeList.addAll(db.getToBeShownDishTypes());
            db.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.closeDB();

        typeSubTypeListView = (LinearListView) findViewById(R.id.cuisineList);
        adapterTypeSubType = new FilterDrawerAdapter(this, R.layout.drawer_right_item, R.id.checkList, typeSubTypeList);
        try {
            typeSubTypeListView.setAdapter(adapterTypeSubType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        typeSubTypeListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView linearListView, View view, int i, long l) {
                adapterTypeSubType.toggleChecked(i);
            }
        });
    }

    /**
     * Saves all filter choices to FilterPreferences and builds the type and subtype IN lists. If
     * the filters match any dish for orderDate, every valid category's list in tabDishListMap is
     * replaced. With explicitFiltering, the pager is also rebuilt on the page that was showing.
     */
    public void applyFilters(boolean explicitFiltering){
        actualPage = currentPage;
        Log.d("ActualPage", String.valueOf(actualPage));
        String result ="";
        resultListTypeSubType = adapterTypeSubType.getCuisineCheckedItems();

        List<Integer> resultTypeSubTypeSelectedIndexes = adapterTypeSubType.getCheckedItemPositions();


        // Positions are saved as strings by stripping the brackets from the list's text: [0, 3]
        // becomes "0, 3" and then the set {"0","3"}. No selection gives "[]", then "", then the
        // set {""}, which setValuesFromSharedPreferences cannot parse and skips.
        List<String> stringIndexes = Arrays.asList(resultTypeSubTypeSelectedIndexes.toString().replaceAll("\\[(.*)\\]", "$1").split(", "));
        SharedPreferences.Editor editor2 = pref.edit();
        editor2.putStringSet("cuisineSelected", listToSet(stringIndexes));
        editor2.putString("sortBasis", sortBasis);
        editor2.putInt("priceBasisUpper", priceBasisUpper);
        editor2.putString("typeBasis", typeBasis);
        editor2.putBoolean("excludeBasis",excludeSoldOutBasis);
        editor2.commit();

        // Display names are mapped back to the stored names. Salad, Dessert and Drink go to the
        // type list, and everything else is a subtype. A side with nothing selected becomes "()".
        if(resultListTypeSubType.size() > 0) {

            if (resultListTypeSubType.contains("Global")) {
                resultListTypeSubType.remove("Global");
                resultListTypeSubType.add("Continental");
            }
            if (resultListTypeSubType.contains("Pan-Asian")) {
                resultListTypeSubType.remove("Pan-Asian");
                resultListTypeSubType.add("Oriental");
            }

            List<String> typeList = new ArrayList<String>();
            List<String> subTypeList = new ArrayList<String>();
            for (String s : resultListTypeSubType) {
                if (s.equalsIgnoreCase("Salad") || s.equalsIgnoreCase("Dessert") || s.equalsIgnoreCase("Drink")) {
                    typeList.add(s);
                } else {
                    subTypeList.add(s);
                }
            }

            if (typeList.size() != 0)
                typeSQLINClause = getStringForSQLite(typeList);
            else {
                DBHelper db = new DBHelper(this.getApplicationContext());
                typeSQLINClause = getStringForSQLite(typeList);
                db.closeDB();
            }
            if (subTypeList.size() != 0)
                subTypeSQLINClause = getStringForSQLite(subTypeList);
            else {
                DBHelper db = new DBHelper(this.getApplicationContext());
                subTypeSQLINClause = getStringForSQLite(subTypeList);
                db.closeDB();
            }
        }else {
            // With no cuisine checked, every dish type and subtype known to the DB is allowed.
            DBHelper db = new DBHelper(this.getApplicationContext());
            typeSQLINClause = getStringForSQLite(db.getDishTypes());
            subTypeSQLINClause = getStringForSQLite(db.getDishSubTypes());
            db.closeDB();
        }

        List<String> finalFilterList = new ArrayList<String>();

        finalFilterList.addAll(resultListTypeSubType);
        for (int i = 0; i < finalFilterList.size(); i++) {
            result = result + String.valueOf(finalFilterList.get(i)) + "\n";
        }
        result = adapterTypeSubType.getCheckedItemPositions().toString();
        DBHelper db = new DBHelper(this.getApplicationContext());
        // Lists are replaced only when the filters match at least one dish in some category.
        // Otherwise the old lists stay, and a message appears if the current tab's category has
        // more than one dish for orderDate.
        if(doesAppliedFilterContainsDishes()) {
            // A price sort that keeps sold-out dishes uses two queries per category: available
            // dishes first, then sold-out ones appended, each in its query's order. Every other
            // combination uses a single getDishesByFilter query.
            if (sortBasis.equalsIgnoreCase("price") == true && excludeSoldOutBasis == false) {
                for (String category : db.getValidCategoriesForDate(orderDate)) {
                    dishesList = new ArrayList<Dish>();
                    dishesList = db.getDishesByFilterOnlyAvailable(category.trim().replaceAll(" ", "_"), orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis);
                    dishesList.addAll(db.getDishesByFilterOnlySoldOut(category.trim().replaceAll(" ", "_"), orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis));
                    // Each list is keyed by its category's tab index, found by looking up the
                    // space form of the name in categoryArray.
                    tabDishListMap.put(Arrays.asList(categoryArray).indexOf(category.trim().replaceAll("_", " ")), dishesList);
                    comingFromFilterActivity = true;
                }if(explicitFiltering) {
                    viewPager = (ViewPager) findViewById(R.id.viewpager);
                    try {
                        viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
                        setupSlidingTabs(false,actualPage);
                    } catch (Exception e) {
                        showErrorOccurred(this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
                        e.printStackTrace();
                    }
                }db.closeDB();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                for (String category : db.getValidCategoriesForDate(orderDate)) {
                    dishesList = new ArrayList<Dish>();
                    dishesList = db.getDishesByFilter(category.trim().replaceAll(" ","_"), orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause,sortBasis,excludeSoldOutBasis,priceBasisLower,priceBasisUpper,typeBasis);
                    tabDishListMap.put(Arrays.asList(categoryArray).indexOf(category.trim().replaceAll("_", " ")),dishesList);
                    comingFromFilterActivity = true;

                }
                db.closeDB();
                if(explicitFiltering)
                {
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                try {
                    viewPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), this));
                    setupSlidingTabs(false,actualPage);
                } catch (Exception e) {
                    showErrorOccurred(this, "Something went wrong", "Please restart the app, if the issue still persists, call us", true);
                    e.printStackTrace();
                }
            }

                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        } else {
            DBHelper db1 = new DBHelper(this.getApplicationContext());
            try {
                if (db1.getDishesTodayForPeriod(categoryArray[currentPage].trim().replaceAll(" ", "_"), orderDate).size() > 1) {
                    showNoItemInFilteredList(this, "Oops", "No dishes found which match your filter selection", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            db1.closeDB();
        }

    }

    /**
     * Sums the filtered dish counts over all valid categories for orderDate. If a query fails, it
     * calls onBackPressed, which returns to location selection, and answers from the partial sum.
     */
    private boolean doesAppliedFilterContainsDishes() {
        int sum = 0;
        try {
            DBHelper db = new DBHelper(this.getApplicationContext());
            for(String categories : db.getValidCategoriesForDate(orderDate))
                sum += db.getDishesByFilter(categories.trim().replaceAll(" ", "_"), orderDate, SplashActivity.hubId, typeSQLINClause, subTypeSQLINClause, sortBasis, excludeSoldOutBasis, priceBasisLower, priceBasisUpper, typeBasis).size();
            db.closeDB();
        } catch (Exception e) {
            onBackPressed();
        }
        db.closeDB();
        if(sum > 0)
            return true;
        else
            return false;
    }

    /**
     * Clears every filter back to its default; the Reset button also wipes FilterPreferences,
     * including the saved cuisine positions. The price upper bound becomes 10000 while the seek bar shows 500, until
     * the bar is moved.
     */
    private void resetAllFilters() {
        priceSeekBar.setProgress(500);
        typeSubTypeListView.setAdapter(adapterTypeSubType);
        adapterTypeSubType.uncheckAllItems(typeSubTypeList);
        adapterTypeSubType.notifyDataSetChanged();
        resultListTypeSubType = new ArrayList<String>();
        sortPrice.setImageResource(R.drawable.ic_sort_price_inactive);
        excludeSoldOut.setImageResource(R.drawable.ic_filter_available_inactive);
        sortBasis = "available";
        excludeSoldOutBasis = false;

        priceBasisLower = 0; priceBasisUpper = 10000;

        List<String> typeBasisList = new ArrayList<String>();
        typeBasisList.add("0"); typeBasisList.add("1");
        typeBasis = getStringForSQLite(typeBasisList);
        typeVeg.setImageResource(R.drawable.ic_veg_activated);
        typeNonVeg.setImageResource(R.drawable.ic_nv_activated);
    }

    /**
     * Builds an SQL IN list: each item is wrapped in underscores, the text is cut just before the
     * last "_,", and underscores become quotes. For ["0","1"], "(_0_,_1_," is cut to "(_0_,_1",
     * becomes "('0','1" and ends as "('0','1')". ["Salad"] gives "('Salad')", and an empty list
     * gives "()".
     */
    private String getStringForSQLite(List<String> resultList) {
        String s;
        if(resultList.size() != 0) {
            Log.d("size", String.valueOf(resultList.size()));
            StringBuilder temp = new StringBuilder();
            temp.append("(");
            for (String s1 : resultList)
                temp.append("_" + s1 + "_,");
            String g = temp.substring(0, temp.lastIndexOf(",") - 1);
            String h = g.replaceAll("_", "'");
            s = h + "')";
            Log.d("sqlString", s);
        } else {
            s = "()";
        }
        return s;
    }

    public List setToList(Set set){
        List<String> list = new ArrayList<>(set);
        return list;
    }
    /**
     * listToSet copies into a HashSet, which drops duplicates and order; setToList copies a set
     * back into a list.
     */
    public Set listToSet(List list){
        Set<String> tempset = new HashSet<String>(list);
        return tempset;
    }

    public void showNoItemInFilteredList(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Check state for the cuisine list, kept by position in myChecked. The constructor marks every
     * position unchecked. listType records whether the given list holds the same names as
     * typeSubTypeList, and getView sets row text only in that case.
     */
    private class FilterDrawerAdapter extends ArrayAdapter<String> {

        private HashMap<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();
        String listType = "no match";

        public FilterDrawerAdapter(Context context, int resource, int textViewResourceId,
                                   List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            try {
                if (objects.containsAll(typeSubTypeList) && typeSubTypeList.containsAll(objects)){
                    listType = "typeSubType"; }

                for (int i = 0; i < objects.size(); i++) {
                    myChecked.put(i, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void uncheckAllItems(List<String> objects) {
            for (int i = 0; i < objects.size(); i++) {
                myChecked.put(i, false);
            }
        }

        /**
         * For a position the map does not hold, unboxing the null Boolean throws; the exception is
         * caught, so that toggle is ignored. The list redraws after every change.
         */
        public void toggleChecked(int position) {
            try {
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

        /**
         * Both getters walk positions 0 to size-1, which matches the keys the constructor sets.
         * getCuisineCheckedItems reads the names from typeSubTypeList by position, so the two
         * lists must stay in step.
         */
        public List<Integer> getCheckedItemPositions() {
            List<Integer> checkedItemPositions = new ArrayList<Integer>();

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
                    checkedItems.add(typeSubTypeList.get(i));
                }
            }
            return checkedItems;
        }


        /**
         * A row is inflated only when no recycled view is given. For a position with no stored
         * state, the checked mark stays as it was on the recycled row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.drawer_right_item, parent, false);
            }

            CheckedTextView checkedTextView = (CheckedTextView) row.findViewById(R.id.checkList);
            if (listType.equalsIgnoreCase("typeSubType")){ checkedTextView.setText(typeSubTypeList.get(position)); }

            Boolean checked = myChecked.get(position);
            if (checked != null) {
                checkedTextView.setChecked(checked);

            }
            return row;
        }

    }
    /**
     * Raw menu dates from the intent, in the format convertDate parses. Their order sets the order
     * of the date strip, and the first one is the date the pre-order dialog offers.
     */
    public static ArrayList<String> menuDates;

    //for gcm
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    /**
     * Static registration token, null until a registration succeeds.
     */
    public static String gcmId;

    private MoEHelper mHelper;


    /**
     * Registration blocks, so it runs in an AsyncTask, and a failure shows a toast on the UI
     * thread. onPostExecute posts the device only when gcmId is non-null; because gcmId is static,
     * a token from an earlier success also passes this check.
     */
    public void getGCMRegId() {

        AsyncTask<Void,Void,String> getRegId = new AsyncTask<Void,Void,String>(){

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if(gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    gcmId = gcm.register(PROJECT_NUMBER);

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Unable to reach reach Google Servers!\nTry again after some time!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(String msg) {
                if(gcmId != null) {
                    formDeviceJsonAndCall();
                }
            }
        };
        getRegId.execute(null, null, null);
    }


    /**
     * Refreshes the push token on a background task, builds the device JSON and posts it to the
     * device endpoint. A successful post then requests the wallet and the app rating.
     */
    final void formDeviceJsonAndCall() {
        JSONObject deviceJson = new JSONObject();

        try {
            Tasks.executeInBackground(this, new BackgroundWork<String>() {
                @Override
                public String doInBackground() throws Exception {
                    PushManager.getInstance(MainActivity.this).refreshToken(MainActivity.this.getApplicationContext(),gcmId);
                    return "";
                }
            }, new Completion<String>() {
                @Override
                public void onSuccess(Context context, String result) {
                    Log.d("MOENGAGE","GCMID UPDATED");
                }

                @Override
                public void onError(Context context, Exception e) {
                    e.printStackTrace();
                }
            });
            // The device body holds the token, the platform, an optional user reference with its
            // class name, the hub reference, brand, model, OS release, IMEI, version code and
            // sendNotification set to true. If building throws, the fields put so far are still
            // posted.
            deviceJson.put("identifier", gcmId);
            deviceJson.put("deviceType", "Android");

            JSONObject userJson = new JSONObject();
            DBHelper db = new DBHelper(this.getApplicationContext());

            User u = db.getCurrentLoggedInUser();
            db.closeDB();
                if (u != null) {
                    userJson.put("id", u.getObjectId());
                    userJson.put("class", "in.melvarel.User");
                    deviceJson.put("user", userJson);
                }

                JSONObject hubJson = new JSONObject();
                hubJson.put("id", hubId);
                hubJson.put("class", "in.melvarel.Hub");
                deviceJson.put("hub", hubJson);

                deviceJson.put("manufacturer",Build.BRAND);
                deviceJson.put("model", Build.MODEL);
                deviceJson.put("osVersion", Build.VERSION.RELEASE);
                deviceJson.put("imei", getIMEI(this));
                deviceJson.put("appVersion", getVersion(this));
                deviceJson.put("sendNotification",true);


            Log.d("deviceJson",deviceJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        startTime = System.currentTimeMillis();
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
        volleyInstance.addToRequestQueue(
                createDeviceJsonObjectRequest(serverApiUrl + "device", deviceJson));
    }

    /**
     * getDeviceId requires READ_PHONE_STATE, which callOtherAPIs checks before this path starts.
     */
    public String getIMEI(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mngr.getDeviceId();
        return imei;
    }

    /**
     * Returns the installed versionCode. A NameNotFoundException for the app's own package is
     * swallowed.
     */
    public static int getVersion(Context context){
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info.versionCode;
    }


    /**
     * Only a successful post goes on to callReferralAndAppRatingAPI; an error is logged and the
     * chain stops there.
     */
    private JsonObjectRequest createDeviceJsonObjectRequest(String url, JSONObject requestJson) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        Log.d("JSONObjectRequest", jsonObject.toString());
                        Log.d("DEVICEAPITIME", String.valueOf(System.currentTimeMillis() - startTime));

                        callReferralAndAppRatingAPI();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("JSONObjectRequest", volleyError.toString());

                    }
                }
        );
        return jsonRequest;
    }

    /**
     * Reads the free-delivery threshold and the charge from the first settings row; any value that
     * could not be read appears as 0. Numbers are shown as Double text, so 250 appears as 250.0.
     * OK routes the same way as checkout: AddressActivity for a result when a user is logged in,
     * SignInActivity otherwise. CANCEL only closes the dialog.
     */
    public void showDeliveryChargesApplicableDialog(final Context context, String message, Boolean status) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DBHelper db = new DBHelper(context.getApplicationContext());
        double minimumAmountToAvoidCharges, deliveryCharges = 0;
        try {
            minimumAmountToAvoidCharges = db.getSettingData().get(0).getMinimumOrderAmountToAvoidDeliveryCharge();
            deliveryCharges = db.getSettingData().get(0).getDeliveryCharge();
        }
        catch (Exception e){
            minimumAmountToAvoidCharges = 0;
        }
        db.closeDB();
        builder.setMessage("Your order subtotal is less than Rs. "+String.valueOf(minimumAmountToAvoidCharges)
                +". Delivery charges of Rs. "+String.valueOf(deliveryCharges)+" will apply. Do you want to proceed?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DBHelper db = new DBHelper(context.getApplicationContext());
                        User currentUser = db.getCurrentLoggedInUser();
                        if (currentUser != null) {
                            Intent intent = new Intent(((Dialog) dialog).getContext(), AddressActivity.class);
                            startActivityForResult(intent, ORDER_PLACE_REQUEST);
                        } else {
                            Intent intent = new Intent(((Dialog) dialog).getContext(), SignInActivity.class);
                            startActivity(intent);
                        }

                    }
                });
        builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
    }

    /**
     * Each lifecycle and intent callback from here on calls the superclass first, then forwards to
     * mHelper.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHelper.onNewIntent(this, intent);
    }
    /**
     * These only change the loading indicator's visibility. Nothing counts the calls, so a single
     * stop hides the indicator however many starts came before it.
     */
    void startProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }
    void stopProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }
}
