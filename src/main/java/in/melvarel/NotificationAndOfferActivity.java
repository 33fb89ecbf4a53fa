/*
 * Shows the notifications and offers list fetched from the server. onCreate shows the loading
 * indicator and sends a GET to the notifications endpoint with MainActivity.orderDate and
 * SplashActivity.hubId, adding the user id when someone is logged in. The response text is parsed
 * as a JSON array into NotificationAndOffer items and shown through NotificationAdapter, and an
 * empty array shows the no-notifications text. Every lifecycle callback is also forwarded to
 * mHelper.
 */
package in.melvarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.moe.pushlibrary.MoEHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class NotificationAndOfferActivity extends AppCompatActivity {

    ListView notificationListView;
    NotificationAdapter notificationAdapter;
    TextView noNotifications;
    private Toolbar mToolbar;
    TextView activityName;

    long startTime;

    private MoEHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before the layout is set; its lifecycle methods are called from each callback
        // below.
        mHelper = new MoEHelper(this);
        setContentView(R.layout.activity_notification_and_offer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Notification Center");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        notificationListView =(ListView)findViewById(R.id.notificationListView);
        noNotifications =(TextView)findViewById(R.id.noNotifications);
        User currentUser;
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        currentUser = dbHelper.getCurrentLoggedInUser();
        // onCreate already runs on the UI thread, so this shows the indicator at once.
        runOnUiThread(new Runnable() {
            public void run() {
                startProgressDialog();
            }
        });
        // The user id, date and hub id are appended unencoded; without a logged-in user the userId
        // parameter is left out and only date and hubId are sent.
        if(currentUser!=null)
            callNotificationApi(SplashActivity.serverApiUrl+"notifications"+"?userId="+currentUser.getObjectId()+"&"+"date="+MainActivity.orderDate+"&hubId="+SplashActivity.hubId);
        else
            callNotificationApi(SplashActivity.serverApiUrl+"notifications"+"?date="+MainActivity.orderDate+"&hubId="+SplashActivity.hubId);
    }
    /**
     * Builds a GZipRequest for the given link with a single gzip header, turns off the response
     * cache and adds the request to the shared Volley queue.
     */
    public void callNotificationApi(String link)
    {
        Log.d("NOTIFICATIONAPI",link);
        // The app's one request queue, shared with the other screens.
        RequestQueue queue = VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue();
// Request a string response from the provided URL.
        GZipRequest postRequest = new GZipRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // The indicator is hidden before parsing, so it goes away even when
                        // parsing fails.
                        NotificationAndOfferActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                stopProgressDialog();
                            }
                        });
                        Log.d("JSONNOTIFICATIOANDOFFER",res);
                        ArrayList <NotificationAndOffer> notificationArrayList = new ArrayList<>();
                        try{
                            JSONArray response = new JSONArray(res);
                            // Every entry needs pushText and pushDate. A missing field or a body
                            // that is not a JSON array ends parsing in the catch, so no adapter is
                            // set, the empty text stays hidden and a toast says so.
                            for(int i=0;i<response.length();i++)
                            {
                                NotificationAndOffer notification = new NotificationAndOffer();
                                notification.setOfferMessage(response.getJSONObject(i).getString("pushText"));
                                notification.setNotificationDate(response.getJSONObject(i).getString("pushDate"));
                                notificationArrayList.add(notification);
                            }
                            // A new adapter is built over the freshly parsed list on every
                            // response.
                            notificationAdapter = new NotificationAdapter(NotificationAndOfferActivity.this,R.layout.notification_list_item,notificationArrayList);
                            notificationListView.setAdapter(notificationAdapter);
                            notificationAdapter.notifyDataSetChanged();
                            // Only a valid but empty array shows the no-notifications text.
                            if(notificationAdapter.getCount()==0){
                                showNoOfferTv();
                            }
                        }
                        catch (Exception e) {
                            // Reached when the body is not a JSON array or an entry lacks a field;
                            // the list stays as it was.
                            Toast.makeText(NotificationAndOfferActivity.this, "Something went wrong! Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request only the indicator is hidden; no text or toast is shown.
                Log.d("Error.Response", error.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        stopProgressDialog();
                    }
                });
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-Encoding","gzip");
                return params;
            }
        };
        // With caching off, every opening of the screen asks the server again instead of reusing a
        // stored response.
        postRequest.setShouldCache(false);
// Add the request to the RequestQueue.
        queue.add(postRequest);
    }

    private void showNoOfferTv() {
        noNotifications.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStop() {
        // The helper is stopped before the shared connection dialog is dismissed and before the
        // superclass stops.
        mHelper.onStop(this);
        if(ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing())
            ConnectionDetector.dismissDialog();
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
        mHelper.onResume(this);

        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        // Set in upper case on every resume.
        activityName.setText("NOTIFICATION CENTER");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause(this);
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
     * Shows the loading view in the layout; stopProgressDialog hides the same view.
     */
    void startProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }
    void stopProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);

    }
}
