/*
 * Runs as a chain of network steps. onCreate first handles the exit and reset-link intents; then
 * loadHubs fetches the hub list and storeHubs fills the static locality map. Either the saved
 * locality or a tap on the list leads to selectLocality, which saves the choice, sets
 * SplashActivity.hubId and starts loadHubConfiguration. storeHubConfiguration writes that hub's
 * data into the database and the SplashActivity statics, and openMenu then starts MainActivity.
 * Any failed request shows a retry dialog that reruns the same step, and the static maps are
 * shared with other screens for the life of the process.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location gate. Loads the hub list, takes the saved locality (or lets the user pick one), loads
 * that hub's configuration into the database and the SplashActivity statics, then opens the menu.
 * Also ends the app (extra EXIT), forwards the rating reminder (extra showRatingScreen) and takes
 * the reset-password link (ACTION_VIEW with a userId parameter).
 */
public class UserLocationActivity2 extends AppCompatActivity {

    // Owned here; other screens clear it to send the user back to the locality choice.
    static final String LOCALITY_PREFERENCES = "LocalityPreferences";
    /**
     * The key under which the chosen locality is stored. TypeLocationActivity writes it too, and
     * loadHubs reads it back.
     */
    static final String KEY_USER_LOCALITY = "userLocality";

    /**
     * The initializer reads serverApiUrl when the class first loads. onCreate rebuilds the value
     * before loadHubs uses it.
     */
    public static String HUB_URL = SplashActivity.serverApiUrl + "hub";
    // hubId -> contact phone number
    public static Map<String, String> hubContactNumber = new HashMap<String, String>();
    /**
     * Filled from the reset link's userId parameter before the new-password form opens.
     */
    public static String userIDForResetPassword;
    /**
     * null when the link carries no recoveryCode parameter.
     */
    public static String recoveryCodeForResetPassword;
    // locality -> hubId, in the order the server lists them
    static Map<String, String> localityHubId = new LinkedHashMap<String, String>();

    private ListView localityList;
    private ProgressBar progressBar;
    private TextView heading;
    /**
     * Set only when the rating extra arrives and an order id was stored. openMenu then passes it
     * to MainActivity.
     */
    private String previousUnratedOrderObjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Checked first, so a close request sets no layout and sends no request.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // Rebuilt on each launch because SplashActivity.loadSettings may have changed the base URL
        // since this class was loaded.
        HUB_URL = SplashActivity.serverApiUrl + "hub";

        // Handled before the layout is set, so a reset link never shows the locality screen.
        if (handleResetPasswordLink(intent)) {
            return;
        }

        if (intent.getBooleanExtra("showRatingScreen", false)) {
            SharedPreferences orderPref = getApplicationContext().getSharedPreferences("orderObjectId", Context.MODE_PRIVATE);
            // "not_found" is only the default that signals no stored order id.
            String objectId = orderPref.getString("objectId", "not_found");
            if (!objectId.equalsIgnoreCase("not_found")) {
                previousUnratedOrderObjectId = objectId;
            }
        }

        setContentView(R.layout.activity_user_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Choose your locality");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Set here, not in onResume: this screen also finishes in onCreate, before any toolbar.
        TextView activityName = (TextView) toolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Choose your locality");

        localityList = (ListView) findViewById(R.id.user_location_list);
        progressBar = (ProgressBar) findViewById(R.id.user_location_progress);
        heading = (TextView) findViewById(R.id.user_location_heading);

        loadHubs();
    }

    /**
     * The e-mailed reset link opens the new-password form for that user; the form comes back
     * here when the password is changed.
     */
    private boolean handleResetPasswordLink(Intent intent) {
        // Ordinary launches carry neither a VIEW action nor data, so they fall through to the
        // normal flow.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        String userId = intent.getData().getQueryParameter("userId");
        // A link such as ...?userId=abc&recoveryCode=123 sets both statics. A link without a
        // userId is treated as an ordinary launch.
        if (userId == null || userId.length() == 0) {
            return false;
        }
        userIDForResetPassword = userId;
        recoveryCodeForResetPassword = intent.getData().getQueryParameter("recoveryCode");
        Intent resetIntent = new Intent(this, ForgetPasswordActivity.class);
        resetIntent.putExtra("proceedToWhere", "goToLocation");
        startActivity(resetIntent);
        finish();
        return true;
    }

    private void loadHubs() {
        progressBar.setVisibility(View.VISIBLE);
        JsonArrayRequest request = new JsonArrayRequest(HUB_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The list is stored before the lookup so getUserHubId searches the fresh
                        // data.
                        storeHubs(response);
                        String savedLocality = getApplicationContext()
                                .getSharedPreferences(LOCALITY_PREFERENCES, Context.MODE_PRIVATE)
                                .getString(KEY_USER_LOCALITY, null);
                        // A saved locality that the server no longer lists falls back to the list
                        // rather than loading an unknown hub.
                        if (savedLocality != null && getUserHubId(savedLocality) != null) {
                            selectLocality(savedLocality);
                        } else {
                            showLocalityList();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The retry reruns the whole load, including the saved-locality check.
                showRetryDialog(new Runnable() {
                    @Override
                    public void run() {
                        loadHubs();
                    }
                });
            }
        });
        request.setShouldCache(false);
        VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
    }

    /**
     * Reads the hub list: [{"id","name","contactNumber","localities":[...]}].
     */
    static void storeHubs(JSONArray hubs) {
        // Only the locality map is cleared. Numbers in hubContactNumber stay until the same hub id
        // overwrites them.
        localityHubId.clear();
        for (int i = 0; i < hubs.length(); i++) {
            // The try is per hub: one hub missing "id" or "localities" is skipped and the others
            // still load. Any localities it added before the error remain.
            try {
                JSONObject hub = hubs.getJSONObject(i);
                String id = hub.getString("id");
                if (!hub.isNull("contactNumber")) {
                    hubContactNumber.put(id, hub.getString("contactNumber"));
                }
                JSONArray localities = hub.getJSONArray("localities");
                for (int j = 0; j < localities.length(); j++) {
                    // A locality listed by two hubs ends up mapped to the later hub. The
                    // LinkedHashMap keeps the locality's first position in the list.
                    localityHubId.put(localities.getString(j), id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The hub serving the locality, from the last hub list loaded; null when none does.
     */
    public static String getUserHubId(String locality) {
        if (locality == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : localityHubId.entrySet()) {
            // Case and surrounding spaces are ignored, so " anna nagar" finds "Anna Nagar". The
            // scan is linear and the first match wins.
            if (entry.getKey().trim().equalsIgnoreCase(locality.trim())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void showLocalityList() {
        progressBar.setVisibility(View.GONE);
        heading.setVisibility(View.VISIBLE);
        localityList.setVisibility(View.VISIBLE);
        // A snapshot of the keys in server order. The click listener indexes this same list.
        final ArrayList<String> localities = new ArrayList<String>(localityHubId.keySet());
        localityList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, localities));
        localityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectLocality(localities.get(position));
            }
        });
    }

    private void selectLocality(final String locality) {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences(LOCALITY_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_LOCALITY, locality);
        // A synchronous write, so the next launch finds the choice even if the app is ended right
        // after.
        editor.commit();

        String hubId = getUserHubId(locality);
        // Dishes in the cart belong to the hub they were picked from.
        if (SplashActivity.hubId != null && !SplashActivity.hubId.equals(hubId)) {
            Cart.getInstance().clearCart();
        }
        // Set before the configuration loads, so later screens read the new hub even while the
        // request is pending.
        SplashActivity.hubId = hubId;

        // Hides the list and shows progress so the user cannot pick again while the configuration
        // loads.
        localityList.setVisibility(View.GONE);
        heading.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadHubConfiguration(locality, hubId);
    }

    private void loadHubConfiguration(final String locality, final String hubId) {
        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                loadHubConfiguration(locality, hubId);
            }
        };
        // Uri.encode escapes the hub id for the query string. The null body with GET sends no
        // payload.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                SplashActivity.serverApiUrl + "hubConfiguration?hubId=" + Uri.encode(hubId), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing required key throws here and shows the retry dialog. A
                            // retry clears and rewrites the stored tables from the start.
                            ArrayList<String> menuDates = storeHubConfiguration(response, hubId);
                            openMenu(locality, menuDates);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showRetryDialog(retry);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showRetryDialog(retry);
            }
        });
        request.setShouldCache(false);
        VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
    }

    /**
     * Replaces the stored settings, menu dates, delivery slots and banners with the hub's and sets
     * the SplashActivity statics. Returns the menu dates (yyyyMMdd), ascending.
     */
    private ArrayList<String> storeHubConfiguration(JSONObject config, String hubId) throws JSONException {
        String today;
        // The server's date is preferred. The device clock is used only when the server sends
        // none, in the same yyyyMMdd form.
        if (!config.isNull("todaysDate")) {
            today = config.getString("todaysDate");
        } else {
            today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        }
        SplashActivity.todaysDate = today;
        // Both values fall back to 0 and false when the configuration lacks them.
        SplashActivity.cutOffMinTime = config.optInt("cutOffMinTime", 0);
        SplashActivity.showReview = config.optBoolean("showReview", false);
        // A JSON null becomes "", so the field stays a String.
        SplashActivity.stealMealLink = config.isNull("stealMealLink") ? "" : config.getString("stealMealLink");
        if (!config.isNull("contactNumber")) {
            hubContactNumber.put(hubId, config.getString("contactNumber"));
        }

        // optJSONObject gives null when the key is missing or not an object. All five fields are
        // then reset so a previous hub's notice does not carry over.
        JSONObject notice = config.optJSONObject("interstitialNotification");
        if (notice != null) {
            SplashActivity.interstitialNotificationTitle = notice.isNull("title") ? null : notice.getString("title");
            SplashActivity.interstitialNotificationText = notice.isNull("text") ? null : notice.getString("text");
            SplashActivity.interstitialNotificationImageLink = notice.isNull("imageLink") ? null : notice.getString("imageLink");
            SplashActivity.interstitialNotificationButtonText = notice.isNull("buttonText") ? null : notice.getString("buttonText");
            SplashActivity.interstitialNotificationGotoLink = notice.isNull("gotoLink") ? null : notice.getString("gotoLink");
        } else {
            SplashActivity.interstitialNotificationTitle = null;
            SplashActivity.interstitialNotificationText = null;
            SplashActivity.interstitialNotificationImageLink = null;
            SplashActivity.interstitialNotificationButtonText = null;
            SplashActivity.interstitialNotificationGotoLink = null;
        }

        DBHelper db = new DBHelper(getApplicationContext());
        // also clears banners and menu dates
        db.clearSettingDataAndDeliverySlotsFromDB();

        JSONArray settings = config.optJSONArray("settings");
        // The null test in the loop condition skips a missing array without a separate check.
        for (int i = 0; settings != null && i < settings.length(); i++) {
            JSONObject s = settings.getJSONObject(i);
            Setting setting = new Setting();
            setting.setId(s.optInt("id"));
            // getString and getInt throw on missing keys, which stops the load partway through.
            // The opt calls supply defaults instead.
            setting.setCategory(s.getString("category"));
            setting.setBeginHour(s.getInt("beginHour"));
            setting.setBeginMinute(s.getInt("beginMinute"));
            setting.setEndHour(s.getInt("endHour"));
            setting.setEndMinute(s.getInt("endMinute"));
            setting.setPriority(s.optInt("priority"));
            setting.setDisplayOrder(s.getInt("displayOrder"));
            // A setting with no date is filed under the hub's current date.
            setting.setDate(s.isNull("date") ? today : s.getString("date"));
            setting.setIsOpen(s.optBoolean("isOpen", true));
            setting.setMinimumOrderAmount(s.optDouble("minimumOrderAmount", 0));
            setting.setMinimumOrderAmountToAvoidDeliveryCharge(s.optDouble("minimumOrderAmountToAvoidDeliveryCharge", 0));
            setting.setDeliveryCharge(s.optDouble("deliveryCharge", 0));
            db.insertSettingData(setting);
        }

        ArrayList<String> menuDates = new ArrayList<String>();
        JSONArray dates = config.optJSONArray("menuDates");
        for (int i = 0; dates != null && i < dates.length(); i++) {
            JSONObject d = dates.getJSONObject(i);
            // stored as a comma list without spaces, a space inside a name becoming "_"
            StringBuilder categories = new StringBuilder();
            // "Breakfast, Late Night ,," becomes "Breakfast,Late_Night": empty parts are dropped,
            // each name is trimmed, and inner spaces turn into underscores.
            for (String category : d.getString("categories").split(",")) {
                if (category.trim().length() == 0) {
                    continue;
                }
                if (categories.length() > 0) {
                    categories.append(",");
                }
                categories.append(category.trim().replaceAll(" ", "_"));
            }
            MDates mDates = new MDates();
            mDates.setId(d.optInt("id"));
            mDates.setDate(d.getString("date"));
            mDates.setCategories(categories.toString());
            db.insertMenuDates(mDates);
            // Every row is stored, but each date enters the returned list only once.
            if (!menuDates.contains(d.getString("date"))) {
                menuDates.add(d.getString("date"));
            }
        }
        // The digits run from year to day, so string order matches date order.
        Collections.sort(menuDates);

        JSONArray slots = config.optJSONArray("deliverySlots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            db.insertDeliverySlot(new DeliverySlot(slot.optString("id"),
                    slot.getInt("beginHour"), slot.getInt("beginMinute"),
                    slot.getInt("endHour"), slot.getInt("endMinute"),
                    slot.getString("periodOfDay").trim().replaceAll(" ", "_")));
        }

        JSONArray banners = config.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            Banner banner = new Banner();
            banner.setId(b.optInt("id"));
            banner.setLink(b.getString("link"));
            // Banners are read with only an id and a link; other banner keys are ignored.
            db.insertBanners(banner);
        }
        db.closeDB();
        return menuDates;
    }

    /**
     * Opens the menu for today, or for the first menu date when today has none. With no menu
     * dates MainActivity opens ClosedActivity. This screen finishes: back on the menu starts it
     * again in a cleared task with EXIT, which ends the app.
     */
    private void openMenu(String locality, ArrayList<String> menuDates) {
        String today = SplashActivity.todaysDate;
        String orderDate = today;
        // When today has no menu, the earliest menu date is used, because the list is sorted. An
        // empty list keeps today as the order date.
        if (!menuDates.isEmpty() && !menuDates.contains(today)) {
            orderDate = menuDates.get(0);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("userLocality", locality);
        intent.putStringArrayListExtra("menuDates", menuDates);
        intent.putExtra("todayDate", today);
        intent.putExtra("orderDate", orderDate);
        if (previousUnratedOrderObjectId != null) {
            intent.putExtra("previousUnratedOrderObjectId", previousUnratedOrderObjectId);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack below the menu.
        finish();
    }

    private void showRetryDialog(final Runnable retry) {
        // An activity that is finishing cannot show a dialog, so nothing is shown.
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error connecting to server");
        alertDialog.setMessage("We couldn't connect to our server, Tap OK to retry.");
        // Not cancelable, so the user must pick OK or Exit and cannot be left on a bare progress
        // screen.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.VISIBLE);
                // Progress shows again before the same step reruns, because showRetryDialog hid
                // it.
                retry.run();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit finishes only this screen.
                finish();
            }
        });
        alertDialog.show();
    }
}
