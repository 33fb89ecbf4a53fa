/*
 * Presents a bulk-order request form, checks its four text fields with annotation-driven rules,
 * and posts the entered values as JSON to the server. A tap on the submit view hides the keyboard,
 * shows a blocking spinner and starts validation on a new thread. The validator then calls back
 * either onValidationFailed, which marks the offending field, or onValidationSucceeded, which
 * queues a single POST through the shared Volley queue. The response listeners swap the form
 * screen for a success or failure screen and dismiss the spinner.
 */
package in.melvarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import org.json.JSONException;
import org.json.JSONObject;

public class LargeOrdersActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Rule order numbers run from 1 to 8 across all four fields, so a blank name is reported as
     * required before its length is checked. A one-letter name such as "A" fails the order-2 rule.
     */
    @Required(order = 1)
    @TextRule(order = 2, minLength = 2, message = "Must be at least 2 characters")
    private EditText nameText;

    @Required(order = 3)
    @Email(order = 4, message = "Enter a valid email address")
    private EditText emailText;

    /**
     * The phone must be non-empty, parse as a long and have at least 10 characters. For example,
     * "98765" passes the order-6 number rule but fails order 7, which shows the same message.
     */
    @Required(order = 5)
    @NumberRule(order = 6, message = "Enter a valid mobile number", type = NumberRule.NumberType.LONG)
    @TextRule(order = 7, minLength = 10, message = "Enter a valid mobile number")
    private EditText phoneNumberText;

    @Required(order = 8)
    private EditText requirementsText;

    private TextView submitButton;

    private LinearLayout failureScreen;
    private LinearLayout successScreen;

    private LinearLayout defaultScreen;

    private Toolbar mToolbar;

    User currentUser;

    /**
     * Set to true only by the success listener. The UI runnable reads it to pick which result
     * screen to show.
     */
    Boolean largeOrderPlaced;

    String largeOrderApiUrl;

    long startTime;

    private Validator largeOrderFormValidator;

    private ProgressDialog largeOrderProgressBar;

    /**
     * The endpoint is fixed when the activity object is built, from whatever
     * SplashActivity.serverApiUrl holds at that moment, with "largeOrder" appended.
     */
    public LargeOrdersActivity() {
        largeOrderPlaced = false;
        largeOrderApiUrl = SplashActivity.serverApiUrl + "largeOrder";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_orders);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);


        // Getting the currently logged in user
        DBHelper db = new DBHelper(getApplicationContext());
        // The database helper is closed right after the lookup, so the returned user object is the
        // only thing kept from it.
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        startTime = System.currentTimeMillis();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.large_orders_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        defaultScreen = (LinearLayout) findViewById(R.id.default_screen);
        successScreen = (LinearLayout) findViewById(R.id.success_screen);
        failureScreen = (LinearLayout) findViewById(R.id.failure_screen);

        nameText = (EditText) findViewById(R.id.name);
        emailText = (EditText) findViewById(R.id.email);
        phoneNumberText = (EditText) findViewById(R.id.phone_number);
        requirementsText = (EditText) findViewById(R.id.requirements);

        submitButton = (TextView) findViewById(R.id.submit_large_order);

        largeOrderProgressBar = new ProgressDialog(this);

        largeOrderFormValidator = new Validator(this);
        largeOrderFormValidator.setValidationListener(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Non-cancelable, so the spinner cannot be dismissed by the user while validation
                // or the request is still running.
                largeOrderProgressBar.setCancelable(false);
                largeOrderProgressBar.setIndeterminate(true);
                largeOrderProgressBar.setMessage("Please wait...");
                largeOrderProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                largeOrderProgressBar.show();

                // Validation runs off the main thread, so both validator callbacks below are
                // invoked on this worker thread. Any view changes they make have to be posted back
                // with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        largeOrderFormValidator.validate();
                    }
                }).start();

            }


        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow enabled in onCreate, is treated as a
        // back press.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValidationFailed(final View failedView, final Rule<?> failedRule) {
        // Only one failed view and rule arrive per validation pass, so the user sees one error at
        // a time and must resubmit to find the next.
        final String message = failedRule.getFailureMessage();

        if (failedView instanceof EditText) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failedView.requestFocus();
                    ((EditText) failedView).setError(message);

                }
            });
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        largeOrderProgressBar.dismiss();

    }

    @Override
    public void onValidationSucceeded() {
        // The field values are read here, after validation finished, and the four keys form the
        // request body the endpoint receives.
        JSONObject largeOrderObject = new JSONObject();

        try {
            largeOrderObject.put("customerName", nameText.getText().toString());
            largeOrderObject.put("customerEmail", emailText.getText().toString());
            largeOrderObject.put("customerPhoneNumber", phoneNumberText.getText().toString());
            largeOrderObject.put("requirements", requirementsText.getText().toString());

            VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
            volleyInstance.addToRequestQueue(createLargeOrderJsonObjectRequest(largeOrderApiUrl, largeOrderObject));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the POST request. Its success listener hides the form and shows the success screen,
     * its error listener hides the form and shows the failure screen, and both dismiss the
     * spinner.
     */
    private JsonObjectRequest createLargeOrderJsonObjectRequest(String url, JSONObject jsonRequest) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("JSONObjectRequest", response.toString());

                largeOrderPlaced = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        defaultScreen.setVisibility(View.GONE);
                        if (largeOrderPlaced) {
                            successScreen.setVisibility(View.VISIBLE);
                        } else {
                            failureScreen.setVisibility(View.VISIBLE);
                        }
                    }
                });

                largeOrderProgressBar.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // A failure without an HTTP response, such as no connection, leaves
                    // networkResponse null. The resulting exception is caught here, so the failure
                    // screen is still shown.
                    String responseBody = new String(error.networkResponse.data, "UTF8");
                    Log.d("JSONObjectRequest", "Error: " + responseBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        defaultScreen.setVisibility(View.GONE);
                        failureScreen.setVisibility(View.VISIBLE);
                    }
                });

                largeOrderProgressBar.dismiss();

            }
        });

        // No timeout and no retries, so the order is never sent twice
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    @Override
    public void onStop() {
        // The connectivity alert lives in a static field of ConnectionDetector, so it is dismissed
        // when this screen stops, and only if it exists and is showing.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
