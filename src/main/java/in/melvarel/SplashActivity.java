package in.melvarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Reads the server settings, asks for the phone state (push registration needs it)
 * and hands over to location selection. The statics below are filled here and by
 * UserLocationActivity2 from the hub configuration, and are read by the other screens.
 */
public class SplashActivity extends AppCompatActivity {

    // Base of every API call, ends with "/". Other screens read it in field initialisers, so it
    // is set before any of them is created.
    public static String serverApiUrl;
    // Base of the payment gateway pages, ends with "/".
    public static String gatewayUrl;

    public static String hubId;
    // yyyyMMdd
    public static String todaysDate;
    public static int cutOffMinTime = 0;
    public static boolean showReview = false;
    // Never null: DishCardAdapter logs it and calls contains() on it.
    public static String stealMealLink = "";

    // All null when the hub has no notice; MainActivity shows the notice only when the text is set.
    public static String interstitialNotificationTitle;
    public static String interstitialNotificationText;
    public static String interstitialNotificationImageLink;
    public static String interstitialNotificationButtonText;
    public static String interstitialNotificationGotoLink;

    // Application context, for checkIfAllDishesPresentInDB, which is given none.
    static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSettings(getApplicationContext());
        setContentView(R.layout.activity_splash);

        Intent intent = new Intent(this, UserLocationActivity2.class);
        startActivity(intent);
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 0);
        finish();
    }

    /**
     * Sets serverApiUrl and gatewayUrl from the "settings" preferences, falling back to the string
     * resources, and keeps the application context.
     */
    static void loadSettings(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        serverApiUrl = settings.getString("serverApiUrl", context.getString(R.string.server_api_url));
        gatewayUrl = settings.getString("gatewayUrl", context.getString(R.string.gateway_url));
    }

    /**
     * True only when every dish of every menu has a stored row for that menu's date and hub.
     * validOn comes as dd-MM-yyyy; dishes are stored under yyyyMMdd.
     */
    public static boolean checkIfAllDishesPresentInDB(JSONArray menus) {
        if (context == null) {
            return false;
        }
        DBHelper db = new DBHelper(context);
        try {
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                String tempDate = menu.getString("validOn").replace("-", "");
                String date = tempDate.substring(4, 8) + tempDate.substring(2, 4) + tempDate.substring(0, 2);
                String hub = menu.isNull("hub") ? hubId : menu.getString("hub");
                JSONArray menuItems = menu.getJSONArray("menuItems");
                for (int j = 0; j < menuItems.length(); j++) {
                    String dishId = menuItems.getJSONObject(j).getString("dish");
                    if (db.getDishByObjectIdAndDateAndHub(dishId, date, hub) == null) {
                        return false;
                    }
                }
            }
            return true;
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.closeDB();
        }
    }
}
