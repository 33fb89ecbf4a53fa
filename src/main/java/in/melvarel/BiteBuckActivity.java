/*
 * Reads the logged-in user's id through DBHelper, asks the wallet endpoint once for that user's
 * credits, and writes the sum of the two credit fields into the amount view. A failed request
 * leaves the amount unchanged and puts an error message in the text view instead.
 */
package in.melvarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Wallet screen: the logged-in user's Bite Bucks, promotional plus transactional credits, as the
 * drawer adds them up.
 */
public class BiteBuckActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    TextView activityName;

    /**
     * Query parameters are appended in onCreate; the base is whatever SplashActivity.serverApiUrl
     * holds when this activity is created.
     */
    String walletApiUrl = SplashActivity.serverApiUrl + "wallet";

    TextView biteBuckAmount;
    TextView biteBuckText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bite_buck);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Bite Bucks");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        biteBuckAmount = (TextView) findViewById(R.id.bite_buck_amount);
        biteBuckText = (TextView) findViewById(R.id.bite_buck_text);

        DBHelper db = new DBHelper(getApplicationContext());
        String userObjectId = db.getCurrentLoggedInUser().getObjectId();
        db.closeDB();

        // Sent only from onCreate, so the balance is not refreshed when the screen resumes.
        VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(
                getWalletJsonObjectRequest(walletApiUrl + "?userId=" + userObjectId + "&totalCredits=yes"));
    }

    private JsonObjectRequest getWalletJsonObjectRequest(String url) {
        // With a null body, Volley sends this request as a GET.
        return new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // optInt gives 0 for a missing field, so totalCredits 50 with transactionalCredits
                // 20 shows 70, and totalCredits 50 with no transactionalCredits shows 50.
                int credits = jsonObject.optInt("totalCredits") + jsonObject.optInt("transactionalCredits");
                biteBuckAmount.setText(getResources().getString(R.string.Rs) + " " + credits);
                biteBuckText.setText("Use them on your next order. Refer friends to earn more.");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("textError", volleyError.toString());
                biteBuckText.setText("Could not load your Bite Bucks. Please try again.");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Bite Bucks");
    }
}
