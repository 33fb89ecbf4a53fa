/*
 * Walks a user through a password reset in steps, showing one step at a time by making one of five
 * views visible and hiding the others. An entered email is validated, then a GET looks up the user
 * id. With an id found, the user picks email or SMS, and a POST to resetPassword starts that
 * channel. The email path ends on an info message; the SMS path asks for the recovery code and
 * then a new password. The new password is POSTed to the user endpoint; on success the returned
 * user and addresses are stored locally and the screen routes on by proceedToWhere, while userId,
 * set by the lookup or taken from UserLocationActivity2, is shared by every request.
 */
package in.melvarel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.moe.pushlibrary.MoEHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Saripaar listener: the Validator built in onCreate reports the result of
 * checking the annotated fields to onValidationSucceeded or onValidationFailed.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements Validator.ValidationListener{

    private MoEHelper mHelper;

    /**
     * Static, so one value is shared by every instance; each onCreate overwrites it from the
     * launching intent, and the password-change response reads it to pick the next screen.
     */
    private static String proceedToWhere="";

    /**
     * Copied from SplashActivity.serverApiUrl when the activity object is built; each request
     * appends a path such as "user" or "resetPassword" to it.
     */
    String forgetPasswordApiUrl = SplashActivity.serverApiUrl;

    ProgressBar pb;

    /**
     * Id of the account being reset, filled either from UserLocationActivity2 or by the email
     * lookup and sent in each later request body.
     */
    String userId = null;

    private Toolbar mToolbar;

    LinearLayout enterEmailLayout;
    LinearLayout viaButtonsLayout;
    LinearLayout otpLayout;
    LinearLayout newPasswordLayout;

    TextView emailSentInfoText;

    /**
     * Saripaar tries rules in ascending order, so an empty field fails Required (order 1) before
     * the Email format rule (order 2) is checked.
     */
    @Email(order=2,message = "Enter a valid email address")
    @Required(order=1)
    EditText emailForReset;

    TextView emailForResetButton;
    TextView viaEmailButton;
    TextView viaSMSButton;

    EditText otpForReset;
    TextView otpButton;

    /**
     * Orders 3 and 4 place these checks after the email rules; the reset button handlers also
     * check the 6-character minimum themselves.
     */
    @TextRule(order=4,minLength = 6,message = "Must be at least 6 characters")
    @Required(order=3)
    EditText newPassword;

    @TextRule(order=4,minLength = 6,message = "Must be at least 6 characters")
    @Required(order=3)
    EditText confirmNewPassword;

    TextView resetPasswordButton;

    TextView activityName;

    private Validator emailValidator;

    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new MoEHelper(this);
        setContentView(R.layout.activity_forget_password);

        startTime = System.currentTimeMillis();

        pb= (ProgressBar) findViewById(R.id.progressBarResetPassword);
        // The spinner stays hidden until a request starts; the response and error handlers hide it
        // again.
        pb.setVisibility(View.GONE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Reset Password");
        // The visible title comes from the custom activity_name_toolbar text view set in onResume,
        // not from the action bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar's back view routes to onBackPressed, the same as the system back key.
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        try
        {
            // Destination key: "goToLocation" also enables the shortcut below, and the upload
            // response maps goToOrder, goToRefer and goToLocation to screens.
            proceedToWhere = intent.getStringExtra("proceedToWhere");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        enterEmailLayout = (LinearLayout) findViewById(R.id.forgetPassEnterEmailLayout);
        viaButtonsLayout = (LinearLayout) findViewById(R.id.resetButtonsLayout);
        otpLayout = (LinearLayout) findViewById(R.id.otpPasswordResetLayout);
        newPasswordLayout = (LinearLayout) findViewById(R.id.newPasswordLayout);

        emailSentInfoText = (TextView) findViewById(R.id.emailSentInfoText);

        emailForReset = (EditText) findViewById(R.id.emailforReset);
        emailForResetButton = (TextView) findViewById(R.id.emailforResetButton);
        viaEmailButton = (TextView) findViewById(R.id.viaEmailReset);
        viaSMSButton = (TextView) findViewById(R.id.viaSmsReset);

        otpForReset = (EditText) findViewById(R.id.otpForForgetPassword);
        otpButton = (TextView) findViewById(R.id.otpButton);

        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmNewPassword = (EditText) findViewById(R.id.confirmNewPassword);
        resetPasswordButton = (TextView) findViewById(R.id.resetPasswordButton);

        // Coming from the location screen with a user id already known skips the email and channel
        // steps and opens the new-password form, sending the recovery code held by
        // UserLocationActivity2.
        if(proceedToWhere.equalsIgnoreCase("goToLocation"))
        {
            try
            {
                userId = UserLocationActivity2.userIDForResetPassword;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(userId!=null)
            {
                makeNewPasswordScreenVisible();
                resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepts only when both fields have at least 6 characters and match
                        // exactly; e.g. "abc123"/"abc123" passes, "abc12"/"abc12" fails on length
                        // and "abc123"/"abc124" fails on equality.
                        if(newPassword.getText().toString().length()>=6 && confirmNewPassword.getText().toString().length()>=6 &&newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {

                            Log.d("Status", "Correct");

                            //make post request
                            JSONObject updatedUser = new JSONObject();
                            try {
                                updatedUser.put("id", userId);
                                updatedUser.put("password", newPassword.getText().toString());
                                // If UserLocationActivity2 holds no code, org.json's put with a
                                // null value stores no key, and that absence later decides how an
                                // upload error is reported.
                                updatedUser.put("recoveryCode", UserLocationActivity2.recoveryCodeForResetPassword);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The spinner is shown before the POST is queued; the handlers in
                            // createUserUploadJsonObjectRequest hide it.
                            pb.setVisibility(View.VISIBLE);
                            changePasswordInBackend(updatedUser);
                        }
                        else
                        {
                            Toast.makeText(ForgetPasswordActivity.this, "Make sure you have entered password correctly", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else
            {
                // Without a stored user id the normal flow starts at the email step.
                makeEnterEmailScreenVisible();
            }
        }
        else {
            makeEnterEmailScreenVisible();
        }

        // validate(), called on the button click, runs the annotation rules against this
        // activity's fields and calls back into this class.
        emailValidator = new Validator(this);
        emailValidator.setValidationListener(this);

        emailForResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is hidden again either by onValidationFailed or by the lookup
                // request's handlers.
                pb.setVisibility(View.VISIBLE);
                emailValidator.validate();
            }
        });
    }

    /**
     * Each make...Visible method shows exactly one of the five step views and hides the other
     * four, so one step is on screen at a time.
     */
    public void makeEnterEmailScreenVisible()
    {
        enterEmailLayout.setVisibility(View.VISIBLE);
        viaButtonsLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        emailSentInfoText.setVisibility(View.GONE);
    }

    public void makeViaButtonScreenVisible()
    {
        enterEmailLayout.setVisibility(View.GONE);
        viaButtonsLayout.setVisibility(View.VISIBLE);
        newPasswordLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        emailSentInfoText.setVisibility(View.GONE);
    }

    public void makeOTPScreenVisible()
    {
        enterEmailLayout.setVisibility(View.GONE);
        viaButtonsLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        emailSentInfoText.setVisibility(View.GONE);
    }

    public void makeNewPasswordScreenVisible()
    {
        enterEmailLayout.setVisibility(View.GONE);
        viaButtonsLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        emailSentInfoText.setVisibility(View.GONE);
    }

    /**
     * Final screen of the email path: it shows info in the text view in place of every input
     * layout.
     */
    public void makeEmailSentScreenVisible(String info)
    {
        enterEmailLayout.setVisibility(View.GONE);
        viaButtonsLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        emailSentInfoText.setVisibility(View.VISIBLE);
        emailSentInfoText.setText(info);
    }

    @Override
    public void onValidationSucceeded() {

        // Reached only after the email passed Required and Email, so the lookup is sent with a
        // non-empty, well-formed address.
        final String emailId = emailForReset.getText().toString();

        checkIfUserExists(this,emailId);

    }

    @Override
    public void onValidationFailed(final View failedView, final Rule<?> failedRule) {
        // Saripaar passes the failing rule and its view; the rule's message is shown as the
        // field's error or, for a view that is not an EditText, as a toast.
        final String message = failedRule.getFailureMessage();

        pb.setVisibility(View.GONE);

        if (failedView instanceof EditText)
        {
            // runOnUiThread runs the block at once when already on the main thread and otherwise
            // posts it there, so the views are changed on the main thread whichever thread calls
            // this listener.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    failedView.requestFocus();
                    ((EditText) failedView).setError(message);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Toast.makeText(ForgetPasswordActivity.this, message, Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }
    }

    public void checkIfUserExists(final AppCompatActivity activity, String emailToVerify)
    {
        // Volley's response cache is cleared first so this GET is not answered from a stored copy
        // of an earlier lookup.
        VolleySingleton.getInstance(activity.getApplicationContext(),activity).getRequestQueue().getCache().clear();
        VolleySingleton volleySingleton = VolleySingleton.getInstance(activity.getApplicationContext(),activity);
        volleySingleton.addToRequestQueue(getForgetPasswordCheckUserJsonObjectRequest(forgetPasswordApiUrl+"user"+"?email="+Uri.encode(emailToVerify)+"&checkUser=yes","checkEmailExists"));
    }

    /**
     * tag selects the handling in onResponse; only "checkEmailExists" leads to a screen change,
     * and any other tag just logs the response.
     */
    private JsonObjectRequest getForgetPasswordCheckUserJsonObjectRequest(String forgetPassApiUrl, final String tag)
    {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(forgetPassApiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pb.setVisibility(View.GONE);
                try
                {
                    Log.d("ResetPasswordInfo",response.toString());

                    if(tag.equalsIgnoreCase("checkEmailExists"))
                    {
                        // An empty object leaves userId as it was; a non-empty object without "id"
                        // makes getString throw, which is caught below with no screen change.
                        if(response.length()>0)
                        {
                            userId = response.getString("id");
                        }

                        if(userId!=null)
                        {
                            // The channel buttons get their listeners only once a lookup has
                            // succeeded; the handlers read userId when clicked, so they send the
                            // latest id found.
                            makeViaButtonScreenVisible();
                            viaEmailButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pb.setVisibility(View.VISIBLE);
                                    JSONObject userJSON = new JSONObject();
                                    try
                                    {
                                        userJSON.put("id",userId);
                                        // The body sent to resetPassword is
                                        // {"user":{"id":...,"class":"in.melvarel.User"},"requestType":"Email"};
                                        // the response handler branches on requestType.
                                        userJSON.put("class","in.melvarel.User");

                                        JSONObject forgetPasswordJSON = new JSONObject();

                                        forgetPasswordJSON.put("user",userJSON);
                                        forgetPasswordJSON.put("requestType","Email");

                                        postPasswordChangeRequestForEmail(ForgetPasswordActivity.this,forgetPasswordJSON,userId);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            viaSMSButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pb.setVisibility(View.GONE);

                                    JSONObject userJSON = new JSONObject();
                                    try
                                    {
                                        userJSON.put("id",userId);
                                        userJSON.put("class","in.melvarel.User");

                                        JSONObject forgetPasswordJSON = new JSONObject();

                                        forgetPasswordJSON.put("user",userJSON);
                                        // Same body as the email button but with "SMS", which
                                        // sends the response handler to the recovery-code step.
                                        forgetPasswordJSON.put("requestType","SMS");

                                        postPasswordChangeRequestForSMS(ForgetPasswordActivity.this,forgetPasswordJSON,userId);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            pb.setVisibility(View.GONE);
                            Toast.makeText(ForgetPasswordActivity.this, "Email ID not found !", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        , new Response.ErrorListener() {
            /**
             * Callback method that an error has been occurred with the
             * provided error code and optional user-readable message.
             *
             * @param error
             */
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Any failure of the lookup, network errors included, is shown to the user as
                // "Email not found".
                pb.setVisibility(View.GONE);
                Toast.makeText(ForgetPasswordActivity.this, "Email not found", Toast.LENGTH_LONG).show();
                Log.d("ResetPasswordError", error.toString());
            }
        });

        return jsonObjectRequest;
    }

    /**
     * Both post methods queue the same resetPassword POST; the channel is set by requestType
     * inside the body, not by which method is called.
     */
    public void postPasswordChangeRequestForSMS(AppCompatActivity activity,JSONObject forgotPasswordJSON, String userId)
    {
        VolleySingleton volleySingleton = VolleySingleton.getInstance(activity.getApplicationContext(),activity);
        volleySingleton.addToRequestQueue(createForgetPasswordJsonObjectRequest(forgetPasswordApiUrl + "resetPassword",forgotPasswordJSON,userId));
    }

    public void postPasswordChangeRequestForEmail(AppCompatActivity activity,JSONObject forgotPasswordJSON, String userId)
    {
        VolleySingleton volleySingleton = VolleySingleton.getInstance(activity.getApplicationContext(),activity);
        volleySingleton.addToRequestQueue(createForgetPasswordJsonObjectRequest(forgetPasswordApiUrl + "resetPassword",forgotPasswordJSON,userId));
    }

    /**
     * requestJson is captured so the success handler can tell which channel the request was for.
     */
    private JsonObjectRequest createForgetPasswordJsonObjectRequest(String url, final JSONObject requestJson, final String userId)
    {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    pb.setVisibility(View.GONE);

                    Log.d("Response",response.toString());

                    // Branches on the request body, not on the server reply: "SMS" moves to
                    // recovery-code entry, and any other value shows the email-sent message.
                    if( requestJson.getString("requestType").equals("SMS") ){
                        //its not a email


                        Toast.makeText(ForgetPasswordActivity.this, "A recovery code has been sent to your registered phone number", Toast.LENGTH_SHORT).show();
                        makeOTPScreenVisible();

                        // The OTP button gets its listener only after the SMS request succeeds, so
                        // a code can be entered only once one has been sent.
                        otpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                validateOtp(otpForReset.getText().toString());
                            }
                        });

                    }

                    else
                    {

                        makeEmailSentScreenVisible("An E-mail has been sent to your registered ID");

                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                Toast.makeText(ForgetPasswordActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                try {
                    // networkResponse is null for timeouts and connection failures; the resulting
                    // exception is caught and printed in place of logging a body.
                    String responseBody = new String(error.networkResponse.data, "UTF8");
                    Log.d("JSONObjectRequest", "Error: " + responseBody);
                } catch (Exception e ) {
                    e.printStackTrace();
                }
            }
        });

        // Zero retries means a timed-out POST is not sent again, so a slow server gets no second
        // reset request; the timeout and backoff stay at Volley's defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    //This will call backend API post request to change password

    private void changePasswordInBackend(JSONObject updatedUserJSON)
    {
        // Posts to base + "user" with a body holding id, password and any recoveryCode; the reply
        // is handled by createUserUploadJsonObjectRequest.
        VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
        volleySingleton.addToRequestQueue(createUserUploadJsonObjectRequest(forgetPasswordApiUrl + "user", updatedUserJSON, userId));
    }

    /**
     * On success the server's user record is saved locally before leaving; on failure the screen
     * shown depends on whether the body carried a recovery code.
     */
    private JsonObjectRequest createUserUploadJsonObjectRequest(String url, final JSONObject requestJson, final String userId)
    {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    pb.setVisibility(View.GONE);

                    // getString throws when "id" is missing, so an absent id ends in the catch
                    // below with the spinner hidden and no navigation.
                    if(response.getString("id")!=null && !response.getString("id").isEmpty())
                    {
                        // The user is stored as logged in before navigating, so the next screen
                        // can read them from the database.
                        insertUserAndAddressesInDB(response);

                        // Routes by the launch key: goToOrder opens MyOrdersActivity, goToRefer
                        // opens ReferActivity, goToLocation opens UserLocationActivity2, and any
                        // other value just closes this screen.
                        if(proceedToWhere.equalsIgnoreCase("goToOrder"))
                        {
                            goToMyOrders(null);
                        }
                        else if(proceedToWhere.equalsIgnoreCase("goToRefer"))
                        {
                            goToReferral(null);
                        }
                        else if(proceedToWhere.equalsIgnoreCase("goToLocation"))
                        {
                            goToLocation(null);
                        }
                        else
                        {
                            finish();
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                // Needs both an HTTP reply and a recoveryCode key; a timeout, or a body with no
                // code, gets the generic message instead.
                if(error.networkResponse!=null && requestJson.has("recoveryCode"))
                {
                    //the server refused the recovery code typed on the SMS step
                    makeOTPScreenVisible();
                    Toast.makeText(ForgetPasswordActivity.this, "Enter Correct Recovery Code", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(ForgetPasswordActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                }
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF8");
                    Log.d("JSONObjectRequest", "Error: " + responseBody);
                } catch (Exception e ) {
                    e.printStackTrace();
                }
            }
        });

        // As with the reset request, zero retries keeps a timed-out password change from being
        // posted twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Maps the server's user JSON to User and Address rows; the user is inserted first so each
     * address can be linked to it.
     */
    private void insertUserAndAddressesInDB(JSONObject userJSON)
    {
        User user = new User();
        DBHelper db = null;
        try
        {
            user.setFirstName(userJSON.getString("firstName"));

            // org.json's getString returns the text "null" for a JSON null, so this keeps the last
            // name unset in that case; landmark below is handled the same way.
            if(!"null".equals(userJSON.getString("lastName")))
            {
                user.setLastName(userJSON.getString("lastName"));
            }

            user.setEmail(userJSON.getString("email"));
            user.setPhoneNumber(userJSON.getString("phoneNumber"));
            user.setObjectId(userJSON.getString("id"));
            user.setIsLoggedIn(true);
            // Opened only after the user fields parse, so a parse error before this point leaves
            // db null with nothing to close.
            db = new DBHelper(getApplicationContext());
            db.insertUser(user);

            JSONArray addressJson = userJSON.getJSONArray("addresses");

            // Each address needs fullAddress, landmark and deliveryArea.name; one that fails to
            // parse stops the loop, while the user and any earlier addresses stay inserted.
            for(int index=0;index<addressJson.length();index++)
            {
                JSONObject individualAddressJson = addressJson.getJSONObject(index);
                Address address = new Address();
                address.setFullAddress(individualAddressJson.getString("fullAddress"));

                if(!"null".equals(individualAddressJson.getString("landmark")))
                {
                    address.setLandmark(individualAddressJson.getString("landmark"));
                }

                JSONObject localityJson = individualAddressJson.getJSONObject("deliveryArea");
                String locality = localityJson.getString("name");

                address.setLocality(locality);

                db.insertAddressForUser(user,address);
            }

            // Closed here on success and in the catch when parsing fails.
            db.closeDB();

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if(db!=null)
            {
                db.closeDB();
            }
        }
    }

    /**
     * Opens checkout directly only when the logged-in user has exactly one address whose locality
     * maps to SplashActivity.hubId; otherwise it opens AddressActivity.
     */
    public void goToAddress(View view)
    {
        //DB check for an address
        DBHelper db = new DBHelper(getApplicationContext());
        // Each lookup opens its own DBHelper and closes it right after.
        User user = db.getCurrentLoggedInUser();
        db.closeDB();

        db = new DBHelper(getApplicationContext());
        List<Address> userAddresses=db.getAllAddressesForUser(user);
        db.closeDB();

        if(userAddresses.size()==1)
        {

            // With exactly one address this loop runs once; return ends the method after the
            // checkout launch.
            for(int i=0;i<userAddresses.size();i++)
            {
                String hubId = UserLocationActivity2.getUserHubId(userAddresses.get(i).getLocality());

                if(SplashActivity.hubId.equalsIgnoreCase(hubId))
                {
                    Intent checkoutActivityIntent = new Intent(ForgetPasswordActivity.this,CheckoutActivity.class);
                    // The Address travels as the intent extra "userAddress" for CheckoutActivity
                    // to read.
                    checkoutActivityIntent.putExtra("userAddress",userAddresses.get(i));
                    startActivityForResult(checkoutActivityIntent,0);
                    finish();
                    return;
                }
                else
                {
                    Intent goToAddress = new Intent(ForgetPasswordActivity.this, AddressActivity.class);
                    startActivityForResult(goToAddress,0);
                    finish();
                }
            }
        }
        else
        {
            Intent goToAddress = new Intent(ForgetPasswordActivity.this, AddressActivity.class);
            startActivityForResult(goToAddress,0);
            finish();
        }
    }

    /**
     * goToMyOrders, goToReferral and goToLocation each start their target and finish this
     * activity, so back does not return to the reset screen; the View parameter is not read.
     */
    public void goToMyOrders(View view)
    {
        Intent goToMyOrders = new Intent(ForgetPasswordActivity.this,MyOrdersActivity.class);
        startActivityForResult(goToMyOrders,0);
        finish();
    }

    public void goToReferral(View view)
    {
        Intent goToRefer = new Intent(ForgetPasswordActivity.this,ReferActivity.class);
        startActivityForResult(goToRefer,0);
        finish();
    }

    public void goToLocation(View view)
    {
        Intent goToUserLocation = new Intent(ForgetPasswordActivity.this,UserLocationActivity2.class);
        startActivityForResult(goToUserLocation,0);
        finish();
    }

    //The server checks the recovery code when the new password is sent with it

    public void validateOtp(String recoveryCode)
    {
        // Any non-empty code is accepted here, e.g. "1" moves on to the password form; an empty
        // field shows the toast and stays on this step.
        if(recoveryCode.length()>0) {

            makeNewPasswordScreenVisible();
            resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(newPassword.getText().toString().length()>=6 && confirmNewPassword.getText().toString().length()>=6 &&newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {

                        Log.d("Status", "Correct");

                        //make post request
                        JSONObject updatedUser = new JSONObject();
                        try {
                            updatedUser.put("id", userId);
                            updatedUser.put("password", newPassword.getText().toString());
                            // The entered code goes with the new password so the user endpoint can
                            // check it; the length and match rules are the same as on the shortcut
                            // path in onCreate.
                            updatedUser.put("recoveryCode", recoveryCode);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pb.setVisibility(View.VISIBLE);
                        changePasswordInBackend(updatedUser);
                    }
                    else
                    {
                        Toast.makeText(ForgetPasswordActivity.this, "Make sure you have entered password correctly", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        else
        {
            Toast.makeText(ForgetPasswordActivity.this, "Enter Correct Recovery Code", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mHelper receives each lifecycle event (start, resume, pause, stop, state save and restore,
     * new intent) alongside the matching super call.
     */
    @Override
    public void onResume(){
        super.onResume();
        mHelper.onResume(this);
        // The title view is looked up again and its text set on every resume.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Reset Password");
    }

    @Override
    public void onPause(){
        super.onPause();
        mHelper.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item closes this activity; other items fall through to the default
        // handling.
        boolean ret=false;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                ret=true;
                break;
            default:ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onStop()
    {
        // A ConnectionDetector alert still on screen is dismissed when this activity stops.
        if(ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing())
        {
            ConnectionDetector.dismissDialog();
        }
        mHelper.onStop(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is passed to mHelper as well, so it can restore its own data in
        // onRestoreInstanceState.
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
}
