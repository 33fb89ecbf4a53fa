/*
 * Signs a user in by email and password, Facebook or Google, stores the returned profile and
 * addresses locally, then opens the screen named by the "proceedToWhere" extra. The email path
 * runs through the Saripaar validator and then a Volley POST to the login endpoint. That request's
 * handler writes the user into DBHelper, starts GCM device registration in the background and
 * routes onward. The social paths take name and email from the provider and query
 * checkUserDetails: a known user is stored and routed the same way, and an unknown one is sent to
 * the sign-up screen with those fields prefilled. The fields loggedInUser and userAuthenticated
 * carry the outcome from the response handlers into sendToSpecificActivity, so the database insert
 * has to run before routing.
 */
package in.melvarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.parse.ParsePush;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener,Validator.ValidationListener,
        GoogleApiClient.OnConnectionFailedListener {

    private Toolbar mToolbar;
    TextView activityName;
    private TextView loginButton;
    /**
     * Saripaar checks rules in ascending order and reports one failure, so an empty email gives
     * the Required message before any email-format check is made.
     */
    @Email(order = 2, message = "Enter a valid email address")
    @Required(order = 1)
    private EditText emailText;
    /**
     * Password rules follow the email rules: first presence, then a minimum length of 6, so
     * "abc12" fails with the length message.
     */
    @Required(order = 3)
    @TextRule(order = 4, minLength = 6, message = "Must be at least 6 characters")
    private EditText passwordText;
    private Validator loginFormValidator;
    TextView forgetPasswordButton;
    LoginActivity context;
    TextView gotoSignupButton;
    private GoogleSignInOptions gso;
    private Button signInButton;
    DBHelper db;
    /**
     * Sender ID passed to gcm.register when the registration token is requested in getGCMRegId.
     */
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    /**
     * Built from SplashActivity.serverApiUrl at the moment this instance is constructed, so it
     * takes whatever value that static holds then.
     */
    String loginApiUrl = SplashActivity.serverApiUrl + "login";
    /**
     * Set to true by either login response handler once the user has been stored, and read by
     * sendToSpecificActivity to choose between navigating and showing the invalid-credentials
     * toast.
     */
    Boolean userAuthenticated = false;
    /**
     * Filled by insertUserAndAddressesInDB; sendToSpecificActivity builds the per-user push
     * channel name from its object ID.
     */
    User loggedInUser = null;
    /**
     * Read from the launching intent in onCreate, compared case-insensitively in
     * sendToSpecificActivity to pick the destination, and forwarded to ForgetPasswordActivity.
     */
    String proceedToWhere;
    long startTime = 0;
    /**
     * Receives the Facebook login button's results; onActivityResult hands every result to it.
     */
    CallbackManager callbackManager;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that marks the Google sign-in result in onActivityResult.
     */
    private int RC_SIGN_IN = 100;
    /**
     * Written by the background GCM registration and read by formDeviceJsonAndCall as the device
     * identifier; being static, it is shared across instances and outlives this activity.
     */
    public static String gcmId;
    GoogleCloudMessaging gcm;
    /**
     * Holds "gcm_id" and "gcm_version", written after a successful registration.
     */
    SharedPreferences prefgcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before setContentView inflates the layout that contains the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_login);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        //Facebook code start
        LoginButton loginButtonFB = (LoginButton) findViewById(R.id.fb_login_button);
        // Removes the button's default icon and replaces its look with the app's own background.
        loginButtonFB.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        loginButtonFB.setBackgroundResource(R.drawable.login_fb);
        // The "email" permission lets the Graph /me request below return the email used to match
        // the account.
        loginButtonFB.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Callback registration
        loginButtonFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Fetches the profile with the new access token; the callback runs later, after
                // executeAsync.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me,
                                                    GraphResponse response) {
                                // On a Graph error nothing further happens. optString returns an
                                // empty string for a missing field rather than throwing.
                                if (response.getError() == null) {
                                    String email = me.optString("email");
                                    String id = me.optString("id");
                                    String first_name = me.optString("first_name");
                                    String last_name = me.optString("last_name");
                                    Log.d("FACEBOOK", email + " " + id + " " + first_name + " " + last_name);
                                    // Goes to the shared checkUserDetails lookup; the Google path
                                    // reaches the same request through the other overload.
                                    callSocialApi(first_name, last_name, email);
                                }
                            }
                        });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("STATUS", "CANCELLED");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("STATUS", "ERROR " + exception.toString());
            }
        });
        //Facebook code End

        /**
         * Google Code
         */
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        signInButton = (Button) findViewById(R.id.log_in_button);
        signInButton.setBackgroundResource(R.drawable.login_google);
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        // Handled by this activity's own onClick, which starts the Google flow.
        signInButton.setOnClickListener(this);
        /**
         * Google Code End Code
         */

        startTime = System.currentTimeMillis();
        // Used as the Context for the toasts shown from inside callbacks.
        context = this;
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.login_title);
        prefgcm = getApplicationContext().getSharedPreferences( "GCMPreferences",
                Context.MODE_PRIVATE);
        // The action bar title stays hidden; the visible title is the toolbar TextView that
        // onResume sets.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        proceedToWhere = getIntent().getStringExtra("proceedToWhere");
        // Clears Volley's response cache so requests from this screen are not answered with cached
        // data.
        VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue().getCache().clear();

        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        gotoSignupButton = (TextView) findViewById(R.id.gotoSignupButton);
        gotoSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, SignInActivity.class);
                startActivity(i);
                // Finishing takes login off the back stack, so Back from sign-up does not return
                // here.
                finish();
            }
        });

        // The validator reads this activity's annotated fields and reports through
        // onValidationSucceeded or onValidationFailed.
        loginFormValidator = new Validator(this);
        loginFormValidator.setValidationListener(this);
        loginButton = (TextView) findViewById(R.id.login_button);

        forgetPasswordButton = (TextView) findViewById(R.id.forgotPasswordButton);
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                i.putExtra("proceedToWhere",proceedToWhere);
                // Passes proceedToWhere on so the reset screen can route the same way.
                startActivityForResult(i,0);
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard of the window that holds the tapped button.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Start progress bar
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startProgressDialog();
                    }
                });

                // Validate the form off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // validate() runs on this worker thread, so the listener callbacks run
                        // here too; that is why onValidationFailed posts its view work through
                        // runOnUiThread.
                        loginFormValidator.validate();
                    }
                }).start();
            }
        });

    }

    @Override
    public void onValidationFailed(final View failedView, final Rule<?> failedRule) {
        // Moves focus to a failing text field and shows the rule's message inline, and falls back
        // to a toast for any other view; both branches hide the progress indicator started on
        // click.
        final String message = failedRule.getFailureMessage();
        if (failedView instanceof EditText) {
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failedView.requestFocus();
                    ((EditText) failedView).setError(message);
                    stopProgressDialog();
                }
            });
        } else {
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    stopProgressDialog();
                }
            });
        }
    }

    @Override
    public void onValidationSucceeded() {

        // Reached only after every rule has passed.
        String enteredEmail = emailText.getText().toString();
        String enteredPassword = passwordText.getText().toString();
        authenticateUser(enteredEmail, enteredPassword);

    }

    /**
     * Builds {"username", "password", "channel": "Android"} and queues it as a POST; the outcome
     * arrives later in the listeners from createUserJsonObjectRequest.
     */
    private void authenticateUser(String username, String password) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("username", username);
            userJson.put("password", password);
            userJson.put("channel", "Android");
            VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), context);
            volleyInstance.addToRequestQueue(createUserJsonObjectRequest(loginApiUrl, userJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A response with a non-empty "id" counts as a login: the user is stored, GCM registration
     * starts in the background and routing follows. Any error response, including a timeout, shows
     * the invalid-credentials toast. With 0 retries, a timed-out login is reported once and the
     * credentials are not posted again.
     */
    private JsonObjectRequest createUserJsonObjectRequest(String url, JSONObject requestJson) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, url, requestJson, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());

                        try {
                            // A response such as {"id":""} fails this check, and one without "id"
                            // throws from getString and is caught; both leave userAuthenticated
                            // unchanged before routing.
                            if (response.getString("id") != null && !response.getString("id").isEmpty()) {
                                // Has to come before sendToSpecificActivity, which reads
                                // loggedInUser.
                                insertUserAndAddressesInDB(response);
                                userAuthenticated = true;
                                // Registration runs on an AsyncTask and does not hold up
                                // navigation.
                                getGCMRegId();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgressDialog();
                            }
                        });
                        // Runs for every successful HTTP response, whether or not the id check
                        // passed.
                        sendToSpecificActivity(userAuthenticated);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Logs the server's error body if there is one; a timeout has no
                            // networkResponse, so the resulting exception is caught and only
                            // printed.
                            String responseBody = new String(error.networkResponse.data, "UTF8");
                            Log.d("JSONObjectRequest", "Error: " + responseBody);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgressDialog();
                                Toast.makeText(context, "Invalid email or password", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });

        // Set timeout and retry attempts
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, // initial timeout
                0, // max number of retry attempts
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // back off multiplier

        return jsonRequest;
    }

    /**
     * Like the other navigation helpers below, finishes right after starting the next screen so
     * Back skips login.
     */
    private void gotoBiteBucks(Object o) {
        Intent i = new Intent(LoginActivity.this, BiteBuckActivity.class);
        startActivityForResult(i, 0);
        finish();
    }

    private void goToUserProfile(View v) {
        startActivity(new Intent(LoginActivity.this, UserProfileActivity.class));
        finish();
    }

    /**
     * Maps the server's user JSON to a User marked as logged in, stores it, then stores each entry
     * of "addresses" against it, and also sets MainActivity.creditAmount from "totalCredits". A
     * missing key throws JSONException partway through: whatever was inserted stays, the rest is
     * skipped, and the catch closes the database.
     */
    private void insertUserAndAddressesInDB(JSONObject userJson) {
        User user = new User();
        try {
            user.setFirstName(userJson.getString("firstName"));
            // org.json's getString renders a JSON null as the text "null", so {"lastName": null}
            // leaves the last name unset.
            if (!"null".equals(userJson.getString("lastName"))) {
                user.setLastName(userJson.getString("lastName"));
            }
            user.setEmail(userJson.getString("email"));
            user.setPhoneNumber(userJson.getString("phoneNumber"));
            user.setObjectId(userJson.getString("id"));
            user.setIsLoggedIn(true);
            MainActivity.creditAmount = userJson.getInt("totalCredits");
            // Takes the token from MainActivity.gcmId, not from this class's gcmId.
            user.setGcmId(MainActivity.gcmId);
            loggedInUser = user;
            db = new DBHelper(getApplicationContext());
            db.insertUser(user);
            JSONArray addresses = userJson.getJSONArray("addresses");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject addressJson = addresses.getJSONObject(i);
                Address address = new Address();
                address.setFullAddress(addressJson.getString("fullAddress"));
                if (!"null".equals(addressJson.getString("landmark"))) {
                    address.setLandmark(addressJson.getString("landmark"));
                }
                // Locality comes from the nested object, e.g. {"deliveryArea": {"name":
                // "Central"}} gives "Central".
                address.setLocality(addressJson.getJSONObject("deliveryArea").getString("name"));
                db.insertAddressForUser(user, address);
            }
            db.closeDB();
        } catch (JSONException e) {
            e.printStackTrace();
            if (db != null) {
                db.closeDB();
            }
        }
    }

    public void goToAddress(View v) {
        // Navigation happens only if the database holds a logged-in user; otherwise the login
        // screen stays open.
        db = new DBHelper(getApplicationContext());
        User u = db.getCurrentLoggedInUser();
        db.closeDB();
        if (u != null) {
            Intent i = new Intent(LoginActivity.this, AddressActivity.class);
            // over the menu, so that the checkout's 107 unwind ends there, not on the sign-up screen
            startActivities(new Intent[]{new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), i});
            finish();
        }
    }

    /**
     * Orders and referral screens open with finish(), so any result from startActivityForResult
     * does not come back to this screen.
     */
    public void goToMyOrders(View v) {
        Intent i = new Intent(LoginActivity.this, MyOrdersActivity.class);
        startActivityForResult(i, 0);
        finish();
    }

    public void goToReferral(View v) {
        Intent i = new Intent(LoginActivity.this, ReferActivity.class);
        startActivityForResult(i, 0);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the Google request code is decoded here; every result, this one included, also goes
        // to callbackManager so the Facebook button's flow can finish.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every menu item, the Up arrow included, acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Dismisses a ConnectionDetector alert left showing so it does not stay over the next
        // screen.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the toolbar's own title view on each resume.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Login");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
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

    /**
     * Changes a view, so callers off the UI thread wrap it in runOnUiThread.
     */
    void startProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }

    void stopProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }

    /**
     * This code is used for registering Device With GCM
     */

    public void getGCMRegId() {
        // Registers with GCM on a background thread, saves the token with the app's versionCode in
        // GCMPreferences, then builds and sends the device record. An IOException from register
        // skips both the save and the device call; if the package lookup fails the stored version
        // is -1.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
                    }
                    gcmId = gcm.register(PROJECT_NUMBER);

                    // Save the registration id together with the app version
                    int appVersion = -1;
                    try {
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);
                        appVersion = packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    SharedPreferences.Editor editor = prefgcm.edit();
                    editor.putString("gcm_id", gcmId);
                    editor.putInt("gcm_version", appVersion);
                    editor.commit();
                    formDeviceJsonAndCall();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                return null;
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Create Pojo and Call Api to register
     */

    final void formDeviceJsonAndCall() {
        // Builds the device record from the GCM token, the locally logged-in user if there is one,
        // the hub from SplashActivity.hubId, hardware and OS details, the IMEI and the app
        // version, then POSTs it to "device". A JSONException stops the filling early, but the
        // partly built object is still posted.
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("identifier", gcmId);
            deviceJson.put("deviceType", "Android");

            JSONObject userJson = new JSONObject();
            DBHelper db = new DBHelper(getApplicationContext());
            User u = db.getCurrentLoggedInUser();
            db.closeDB();
            // Without a logged-in user the "user" key is left out.
            if (u != null) {
                userJson.put("id", u.getObjectId());
                userJson.put("class", "in.melvarel.User");
                deviceJson.put("user", userJson);
            }

            JSONObject hubJson = new JSONObject();
            hubJson.put("id", SplashActivity.hubId);
            hubJson.put("class", "in.melvarel.Hub");
            deviceJson.put("hub", hubJson);

            deviceJson.put("manufacturer", Build.BRAND);
            deviceJson.put("model", Build.MODEL);
            deviceJson.put("osVersion", Build.VERSION.RELEASE);
            deviceJson.put("imei", getIMEI(this));
            deviceJson.put("appVersion", getVersion(this));
            deviceJson.put("sendNotification", true);

            Log.d("deviceJson", deviceJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
        volleyInstance.addToRequestQueue(createDeviceJsonObjectRequest(SplashActivity.serverApiUrl + "device", deviceJson));
    }

    /**
     * Both outcomes are only logged, and the default retry policy applies, unlike the login
     * request.
     */
    private JsonObjectRequest createDeviceJsonObjectRequest(String url, JSONObject requestJson) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, url, requestJson, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("JSONObjectRequest", error.toString());

                    }
                });

        return jsonRequest;
    }

    /**
     * getDeviceId goes through TelephonyManager and needs the READ_PHONE_STATE permission.
     */
    public String getIMEI(Context context) {
        TelephonyManager mngr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mngr.getDeviceId();
        return imei;
    }

    /**
     * Returns the installed package's versionCode.
     */
    public static int getVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info.versionCode;
    }

    /**
     * Google sign-in
     */

    @Override
    public void onClick(View v) {
        // Only the Google button uses this listener; the other buttons have their own anonymous
        // listeners.
        if (v == signInButton) {
            signIn();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shows the indicator and opens Google's account chooser; the choice comes back through
     * onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        startProgressDialog();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // On failure it shows the status, hides the indicator and shows a "Login Failed" toast.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            callSocialApi(acct);

        } else {
            // Signed out, show unauthenticated UI.
            Toast.makeText(this, result.getStatus().toString(), Toast.LENGTH_SHORT).show();
            stopProgressDialog();
            Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show();
        }
    }


    private void callSocialApi(GoogleSignInAccount acct) {
        startProgressDialog();
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
        // Display names may consist of a single word
        String[] nameParts = acct.getDisplayName().split(" ", 2);
        String lastName = nameParts.length > 1 ? nameParts[1] : "";
        volleyInstance.addToRequestQueue(getUserInfo(SplashActivity.serverApiUrl + "checkUserDetails?email=" + Uri.encode(acct.getEmail()),
                nameParts[0], lastName, acct.getEmail()));
    }


    /**
     * Facebook overload: the same lookup, using names already split by the Graph response.
     */
    private void callSocialApi(String firstName, String lastName, String email) {
        startProgressDialog();
        VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
        volleyInstance.addToRequestQueue(getUserInfo(SplashActivity.serverApiUrl + "checkUserDetails?email=" + Uri.encode(email),
                firstName, lastName, email));
    }

    /**
     * Sends a GET to checkUserDetails, since the request body is null. When "status" is true the
     * nested "user" is stored and routed like a password login; when false, the provider's names
     * and email prefill the sign-up screen. An error hides the indicator and shows a generic retry
     * toast.
     */
    private JsonObjectRequest getUserInfo(final String checkUserUrl, final String firstName, final String lastName, final String email) {


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(checkUserUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("checkuser", checkUserUrl);
                        try {
                            Log.d("Response", jsonObject.toString());
                            if (jsonObject.getBoolean("status") == true) {
                                stopProgressDialog();
                                insertUserAndAddressesInDB(jsonObject.getJSONObject("user"));
                                userAuthenticated = true;
                                sendToSpecificActivity(userAuthenticated);
                            } else {
                                stopProgressDialog();
                                // Unlike the sign-up link in onCreate, this keeps the login screen
                                // on the back stack.
                                moveToSignupScreenAndPrefillInformation(firstName, lastName, email);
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
                        stopProgressDialog();
                        Toast.makeText(context, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        return jsonObjectRequest;
    }

    private void sendToSpecificActivity(Boolean userAuthenticated) {
        // Subscribes to the Parse channels "registered" and "user_<objectId>", e.g. "user_abc123";
        // exceptions are caught so routing still happens. proceedToWhere is matched without case,
        // so "GOTOORDER" opens orders, and any unmatched value opens addresses.
        if(userAuthenticated) {
            /**
             * Subscribe parse channels
             */
            try {
                ParsePush.subscribeInBackground("registered");
                ParsePush.subscribeInBackground("user_" + loggedInUser.getObjectId());
            } catch (Exception e) {
                e.printStackTrace();
            }


            if(proceedToWhere.equalsIgnoreCase("goToOrder")){
                goToMyOrders(null);
            } else if(proceedToWhere.equalsIgnoreCase("goToRefer")){
                goToReferral(null);
            } else if(proceedToWhere.equalsIgnoreCase("goToProfile")){
                goToUserProfile(null);
            } else if(proceedToWhere.equalsIgnoreCase("gotoBiteBucks")){
                gotoBiteBucks(null);
            } else {
                goToAddress(null);
            }
        }
        else{
            // Reached when userAuthenticated is false, e.g. after a login response without a valid
            // id.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Invalid email or password", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void moveToSignupScreenAndPrefillInformation(String firstName, String lastName, String email){
        // Each extra is set in its own try, so a failure on one does not stop the others or the
        // launch.
        Intent i = new Intent(LoginActivity.this, SignInActivity.class);
        try{
            i.putExtra("firstName",firstName);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            i.putExtra("lastName",lastName);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            i.putExtra("email",email);
        }catch (Exception e){
            e.printStackTrace();
        }
        startActivity(i);
    }
}
