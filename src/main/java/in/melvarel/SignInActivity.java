/*
 * Signs a user up or in, either through Facebook or Google sign-in or through a manual form with
 * phone verification. The social paths look the account up by email with checkUserDetails; a known
 * account is stored in the local database and the user is sent on, otherwise the form is prefilled
 * for sign-up. The form path runs optionally through a referral-code check, then Saripaar
 * validation, then an OTP request, then a second POST that creates the user with the entered code.
 * On success the user is stored locally, subscribed to Parse push channels and, given phone-state
 * permission, registered for GCM with a device record. Fields such as uploadedUser,
 * enteredPassword, referralText and userRegistered carry state between these asynchronous steps,
 * and a loading view is shown and hidden around each network call.
 */
package in.melvarel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.parse.ParsePush;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets the user sign in to the app.
 *
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener, Validator.ValidationListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the user built from the form in onValidationSucceeded. The OTP request, the resend
     * button and validateOtp all read it, and the user-creation response writes the server object
     * id into it before it is stored locally.
     */
    User uploadedUser;

    /**
     * Toolbar title view, looked up again and set to "Sign up" on every onResume.
     */
    TextView activityName;

    /**
     * The email EditText field
     *
     * We have used Saripaar's annotation api to define validation rules
     * for the email field.
     *
     * Email validation also, along with other basic validations checks for valid
     * email entry by the user.
     */
    @Required(order = 3)
    @Email(order = 4, message = "Enter a valid email address")
    private EditText emailText;

    /**
     * The phone number EditText field
     *
     * We have used Saripaar's annotation api to define validation rules
     * for the phone number field.
     *
     * The phone number validation along with other basic validations checks for a
     * numeric phone number of at least 10 digits input by the user.
     */
    @NumberRule(order = 6, message = "Enter a valid mobile number", type = NumberRule.NumberType.LONG)
    @Required(order = 5)
    @TextRule(order = 7, message = "Enter a valid mobile number", minLength = 10)
    private EditText phoneNumberText;

    /**
     * The password EditText field
     *
     * We have used Saripaar's annotation api to define validation rules
     * for the password field.
     *
     * Password validation checks for atleast 6 characters entered by the user
     * for the password field.
     */
    @Required(order = 8)
    @TextRule(order = 9, message = "Must be at least 6 characters", minLength = 6)
    private EditText passwordText;

    /**
     * Orders 1 and 2 put the first-name rules ahead of the email (3–4), phone (5–7) and password
     * (8–9) rules, so failures are reported in that field sequence.
     */
    @Required(order = 1)
    @TextRule(order = 2, message = "Must be at least 2 characters", minLength = 2)
    private EditText firstNameText;

    /**
     * Carries no validation rules; onValidationSucceeded trims it and leaves the user's last name
     * unset when it is empty.
     */
    private EditText lastNameText;

    /**
     * When this field is non-empty, the connect button checks the code against the wallet endpoint
     * before it runs form validation.
     */
    private EditText referralCode;

    /**
     * Set only when the wallet endpoint reports the code valid, and sent as signUpCode when the
     * user is created; while it is null, JSONObject.put drops that key.
     */
    String referralText;

    /**
     * Created in onCreate with this activity as its listener; validate() is called from background
     * threads, so its callbacks may arrive off the UI thread.
     */
    private Validator userFormValidator;

    private GoogleSignInOptions gso;

    /**
     * Toolbar used as the support action bar; its own back button and title view are wired
     * separately.
     */
    private Toolbar mToolbar;

    long startTime;

    /**
     * LinearLayout of activity_sign_in.xml
     */
    private LinearLayout signInForm;

    /**
     * LinearLayout holding the OTP form
     */
    private LinearLayout otpForm;

    /**
     * TextView button to verify the entered verification code in the OTP form
     */
    private TextView verify;

    /**
     * TextView button to connect for signing up
     */
    private TextView connect;

    /**
     * Google sign-in button; the activity-level onClick identifies it by reference.
     */
    private Button signInButton;

    /**
     * EditText field for the verification code
     */
    private EditText verificationCodeText;

    /**
     * TextView to login from the Signup form
     */
    private TextView loginButton;

    /**
     * TextView to link to the Terms and Conditions page from the Signup form
     */
    TextView termsAndConditionLink;

    /**
     * TextView to link to the Privacy Policy page from the Signup form
     */
    TextView privacyPolicyLink;

    /**
     * Local database helper, created afresh for each insert and closed right after it.
     */
    DBHelper db;

    /**
     * Asks the server again for a verification code for the same uploadedUser.
     */
    TextView resendVerificationCode;

    /**
     * Facebook callback manager; onActivityResult forwards every result to it, which is how the
     * LoginButton callback gets the login outcome.
     */
    CallbackManager callbackManager;

    /**
     * Lifecycle method that will be called once the activity is first created
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * Hide unnecessary views and set background
         */
        super.onCreate(savedInstanceState);
        // Initialises the Facebook SDK before setContentView inflates the layout that contains the
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_sign_in);
        LoginButton loginButtonFB = (LoginButton) findViewById(R.id.fb_signin_button);
        // Removes the button's default icon and swaps in a custom background drawable.
        loginButtonFB.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        loginButtonFB.setBackgroundResource(R.drawable.signup_fb);
        // Asks for the email permission so the Graph "me" request can return an email to look the
        // account up by.
        loginButtonFB.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButtonFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Once login succeeds, fetches the profile with the new access token. optString
                // returns an empty string for any missing field, so a profile without an email
                // still reaches callSocialApi with "" as the email.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        // Continues only on an error-free Graph response. On an error nothing else
                        // happens, and the loading view has not been shown yet, because
                        // callSocialApi is what shows it.
                        if (response.getError()==null) {
                            String email = me.optString("email");
                            String id = me.optString("id");
                            String fname = me.optString("first_name");
                            String lname = me.optString("last_name");
                            Log.d("FACEBOOK",email + " " + id + " " + fname + " " + lname);
                            callSocialApi(fname, lname, email);
                        };

                    }
                });
                // Runs the Graph request off the calling thread; onCompleted receives the result.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login is only logged and the form stays as it is.
                Log.d("STATUS", "CANCELLED");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("STATUS", "ERROR " +error.toString());
            }
        });
        // This local options object asks for the email, so GoogleSignInAccount.getEmail() has a
        // value for the account lookup.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setBackgroundResource(R.drawable.signup_google);
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // Sends clicks to the activity's onClick(View), which starts the Google sign-in intent.
        signInButton.setOnClickListener(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        startTime = System.currentTimeMillis();

        /**
         * Set action bar title and prevent drawing of default title.
         */
        setSupportActionBar(mToolbar);
        // The action bar title is set and then hidden, because the visible title is the toolbar's
        // own text view, which onResume fills in.
        getSupportActionBar().setTitle(R.string.sign_in_title);
        // Preferences where getGCMRegId stores the registration id under "GCMID".
        prefgcm = getApplicationContext().getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /**
         * Setting the OnClickListener on the toolbar back button to take the
         * user back
         */
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        // Clears the shared Volley cache so that later GET lookups are not answered from cached
        // responses.
        final VolleySingleton instance = VolleySingleton.getInstance(getApplicationContext(), this);
        instance.getRequestQueue().getCache().clear();

        /**
         * Defines form that the user fills-out for sign-up.
         */
        signInForm = (LinearLayout) findViewById(R.id.sign_in_form);
        otpForm = (LinearLayout) findViewById(R.id.otp_form);
        firstNameText = (EditText) findViewById(R.id.first_name);
        lastNameText = (EditText) findViewById(R.id.last_name);
        emailText = (EditText) findViewById(R.id.email);
        phoneNumberText = (EditText) findViewById(R.id.phone_number);
        passwordText = (EditText) findViewById(R.id.password);
        referralCode = (EditText) findViewById(R.id.referralCode);
        // Prefills the name and email fields from intent extras, setting each only when its extra
        // is present.
        Intent i = getIntent();
        if(i != null){
            try {
                if(i.getStringExtra("firstName")!=null){
                    firstNameText.setText(i.getStringExtra("firstName"));
                }
                if(i.getStringExtra("lastName")!=null){
                    lastNameText.setText(i.getStringExtra("lastName"));
                }
                if (i.getStringExtra("email") != null) {
                    emailText.setText(i.getStringExtra("email"));
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }


        // The validator scans this activity's annotated fields; success and failure come back
        // through onValidationSucceeded and onValidationFailed.
        userFormValidator = new Validator(this);
        userFormValidator.setValidationListener(this);

        resendVerificationCode = (TextView) findViewById(R.id.resendOtpButton);

        connect = (TextView) findViewById(R.id.sign_in);

        verificationCodeText = (EditText) findViewById(R.id.otp);
        verify = (TextView) findViewById(R.id.otp_verify);

        loginButton = (TextView) findViewById(R.id.login_button);

        termsAndConditionLink = (TextView) findViewById(R.id.termsAndConditionsLink);

        privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicyLink);
        /**
         *This onClickListener onClick opens an browser to browse terms and conditions of our app
         */
        termsAndConditionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in an external browser through an ACTION_VIEW intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/terms"));
                startActivity(browserIntent);
            }
        });


        /**
         *This onClickListener onClick opens an browser to browse privacy policy of our app
         */
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in an external browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy"));
                startActivity(browserIntent);
            }
        });


        /**
         *This onClickListener onClick checks the referral code if any, validates the form
         *and then requests the OTP code for the user's phone
         */
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hides the keyboard so the loading view and any field errors can be seen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The loading view shown here is hidden later by the validation failure callback
                // or by the network response handlers.
                startProgressDialog();
                final VolleySingleton instance = VolleySingleton.getInstance(getApplicationContext(), SignInActivity.this);
                instance.getRequestQueue().getCache().clear();

                // With a referral code entered, validation waits for the wallet check. The code is
                // URI-encoded as a query parameter, so "AB 12" is sent as "AB%2012".
                if(referralCode.getText().toString().length()>0){
                    final VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(),SignInActivity.this);
                    volleyInstance.addToRequestQueue(checkReferralJsonObjectRequest(walletApiUrl+"?referralCode="+Uri.encode(referralCode.getText().toString())));

                }else{
                    // Validation runs on a new thread, and the callbacks post their UI changes
                    // back through runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            userFormValidator.validate();
                        }
                    });
                    thread.start();
                }

            }
        });

        /**
         *This onClickListener onClick enables entered verification code to be verified
         */
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the keyboard hidden while the entered code is checked.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                startProgressDialog();
                // validateOtp reads the code and queues the user-creation request from this
                // background thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        validateOtp();
                    }
                });
                thread.start();
            }
        });

        /**
         *This onClickListener onClick opens the Login for existing users activity
         */
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, LoginActivity.class);
                intent.putExtra("proceedToWhere","idontknowwhyi'mtypingthis");
                // Request code 0 in onActivityResult matches neither RC_SIGN_IN branch, so only
                // the Facebook callback manager sees that result.
                startActivityForResult(intent, 0);
            }
        });

        /**
         *This onClickListener will enable the user to resend Verification code's if the user have not received it earlier
         */
        resendVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fresh OTP request for the user captured at validation time.
                getOtpForUser(uploadedUser);
            }
        });
    }

    /**
     * Builds the GET request for the wallet referral check. The "valid" field is read with
     * getString and compared to "true" ignoring case, so both a JSON boolean true and the string
     * "True" pass. A missing "valid" key throws a JSONException that is only printed, and
     * validation does not run.
     */
    private JsonObjectRequest checkReferralJsonObjectRequest(String url) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("text", response.toString());
                        try {
                                // A valid code is recorded in referralText and then triggers the
                                // same background validation as the plain connect path.
                                if (response.getString("valid").equalsIgnoreCase("true") ) {
                                    referralText = referralCode.getText().toString();
                                    Toast.makeText(SignInActivity.this, "Referral Code Applied", Toast.LENGTH_SHORT).show();
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            userFormValidator.validate();
                                        }
                                    });
                                    thread.start();
                                }
                                else {
                                    // An invalid code stops the flow here, before validation, and
                                    // hides the loading view.
                                    Toast.makeText(SignInActivity.this, "Referral Code Invalid", Toast.LENGTH_SHORT).show();
                                    stopProgressDialog();
                                }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error the loading view is hidden and a generic
                        // toast is shown; the form is not validated.
                        checkReferralFlag = false;
                        Log.d("textError", error.toString());
                        stopProgressDialog();
                        Toast.makeText(SignInActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
        return jsonRequest;
    }

    private GoogleApiClient mGoogleApiClient;
    /**
     * Starts the Google sign-in activity under RC_SIGN_IN; its result comes back through
     * onActivityResult to handleSignInResult.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * A failed or cancelled Google sign-in hides the loading view that onClick showed and shows a
     * toast.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            callSocialApi(acct);

        } else {
            stopProgressDialog();
            Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the Google account up by email. The display name is split at the first space with a
     * limit of 2, so "Ana Maria Lopez" gives first name "Ana" and last name "Maria Lopez".
     */
    private void callSocialApi(GoogleSignInAccount acct) {
        startProgressDialog();
        final VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
        // Display name may consist of a single word, leaving the last name empty
        String[] nameParts = acct.getDisplayName().split(" ", 2);
        volleySingleton.addToRequestQueue(getUserInfo(SplashActivity.serverApiUrl + "checkUserDetails?email=" + Uri.encode(acct.getEmail()),
                nameParts[0],
                nameParts.length > 1 ? nameParts[1] : "",
                acct.getEmail()
                ));
    }

    /**
     * Facebook variant of the lookup: it uses the Graph name fields as they are and URI-encodes
     * the email into the checkUserDetails query.
     */
    private void callSocialApi(String fname, String lname, String email) {
        startProgressDialog();
        final VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
        volleySingleton.addToRequestQueue(getUserInfo(SplashActivity.serverApiUrl + "checkUserDetails?email=" + Uri.encode(email),
                fname,
                lname,
                email));
    }

    /**
     * Stores an existing account returned by checkUserDetails: the user row first, then one row
     * per address linked to that user. The credit total goes into the shared
     * MainActivity.creditAmount. A JSONException partway through leaves the user row and any
     * addresses already inserted, and the helper is closed in the catch.
     */
    private void insertUserAndAddressesInDB(JSONObject userJson) {
        User user = new User();
        try {
            user.setFirstName(userJson.getString("firstName"));
            // Android's org.json getString returns the text "null" for a JSON null, so this
            // comparison leaves the last name unset in that case.
            if(!"null".equals(userJson.getString("lastName"))) {
                user.setLastName(userJson.getString("lastName"));
            }
            user.setEmail(userJson.getString("email"));
            user.setPhoneNumber(userJson.getString("phoneNumber"));
            user.setObjectId(userJson.getString("id"));
            user.setIsLoggedIn(true);
            MainActivity.creditAmount = userJson.getInt("totalCredits");
            // The GCM id comes from MainActivity's static field at the time of storing, and may be
            // null if no registration has happened yet.
            user.setGcmId(MainActivity.gcmId);
            db = new DBHelper(getApplicationContext());

            db.insertUser(user);
            //Insert addresses
            JSONArray addresses = userJson.getJSONArray("addresses");

            // Each address's locality is taken from the nested deliveryArea object's name.
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject addressJson = addresses.getJSONObject(i);
                Address address = new Address();
                address.setFullAddress(addressJson.getString("fullAddress"));
                if(!"null".equals(addressJson.getString("landmark"))) {
                    address.setLandmark(addressJson.getString("landmark"));
                }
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

    /**
     * Builds the account lookup request. A true "status" means the email already has an account:
     * the user is stored and the flow moves on. A false "status" prefills the sign-up form with
     * the social profile so the user can finish registering. Any parsing failure is only printed.
     */
    private JsonObjectRequest getUserInfo(final String checkUserUrl, final String firstName, final String lastName, final String email) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, checkUserUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("checkuser", checkUserUrl);
                        try {
                            Log.d("Response",response.toString());

                            if (response.getBoolean("status") == true) {
                                insertUserAndAddressesInDB(response.getJSONObject("user"));
                                stopProgressDialog();
                                sendToSpecificActivity();

                            } else {
                                stopProgressDialog();
                                // Runs for a new user: the loading view is hidden first and the
                                // form stays visible, with the social profile filled in.
                                prefillInformation(firstName, lastName, email);
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("textError", error.toString());
                stopProgressDialog();
                Toast.makeText(SignInActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        return jsonRequest;
    }

    /**
     * Picks the next screen from MainActivity.checkForSignupFlow, compared ignoring case.
     * "gotorefer" opens ReferActivity, while null or any unknown value opens AddressActivity.
     * Every branch finishes this activity.
     */
    private void sendToSpecificActivity() {
        if(MainActivity.checkForSignupFlow!=null) {
            if (MainActivity.checkForSignupFlow.equalsIgnoreCase("gotoorder")) {
                Intent i = new Intent(SignInActivity.this, MyOrdersActivity.class);
                startActivityForResult(i, 0);
                finish();
            } else if (MainActivity.checkForSignupFlow.equalsIgnoreCase("gotorefer")) {
                Intent i = new Intent(SignInActivity.this, ReferActivity.class);
                startActivityForResult(i, 0);
                finish();
            } else if (MainActivity.checkForSignupFlow.equalsIgnoreCase("gotoprofile")) {
                Intent i = new Intent(SignInActivity.this, UserProfileActivity.class);
                startActivityForResult(i, 0);
                finish();
            } else if (MainActivity.checkForSignupFlow.equalsIgnoreCase("gotoBiteBucks")) {
                Intent i = new Intent(SignInActivity.this, BiteBuckActivity.class);
                startActivityForResult(i, 0);
                finish();
            }else {
                goToAddress(null);
                finish();
            }
        }else {
            goToAddress(null);
            finish();
        }

    }

    /**
     * Each field is set in its own try block so that a failure on one still lets the others fill.
     * The values overwrite whatever the intent extras put there.
     */
    private void prefillInformation(String firstName, String lastName, String email) {
        try{
            firstNameText.setText(firstName);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            lastNameText.setText(lastName);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            emailText.setText(email);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Only the Google button is registered with this listener; other clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == signInButton) {
            startProgressDialog();
            signIn();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home button, is treated as back before the default
        // handling runs.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * This function sends the entered otp with the user to the backend, which checks it against the code it sent
     */
    private void validateOtp() {
        // Runs on the thread started by the verify button. The loading view is shown through
        // runOnUiThread, so the call works from here.
        startProgressDialog();
        String enteredOtp = verificationCodeText.getText().toString();
        // An empty code never reaches the server. Instead the error is set on the UI thread and
        // the loading view is hidden.
        if (!enteredOtp.isEmpty()) {
            uploadUserToBackend(uploadedUser, enteredOtp);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verificationCodeText.requestFocus();
                    verificationCodeText.setError("Entered verification code is incorrect");
                }
            });
            stopProgressDialog();
        }
    }

    /**
     * This function registers the user for parse push notifications and inserts user in the sqlite database
     */
    public void registerNewUser(User user){
        // Acts only after the user-creation response has set userRegistered; that handler sets the
        // flag right before calling this method.
        if(userRegistered){
            db = new DBHelper(getApplicationContext());
            try {
                user.setGcmId(MainActivity.gcmId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stores the newly created user, which now has its server object id, so
            // formDeviceJsonAndCall can find it as the current logged-in user.
            db.insertUser(user);
            db.closeDB();
            // GCM registration ends in formDeviceJsonAndCall, which reads the IMEI through
            // TelephonyManager.getDeviceId, and that call needs READ_PHONE_STATE.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                getGCMRegId();
            }

            /**
             * Subscribes the user to the Parse push channels for registered
             * users and for this particular user.
             */
            ParsePush.subscribeInBackground("registered");
            // A per-user channel name is built from the object id, so id "a1b2" subscribes to
            // "user_a1b2".
            ParsePush.subscribeInBackground("user_"+user.getObjectId());

            sendToSpecificActivity();
        }
    }

    /**
     * Start AddressActivity for result.
     *
     * @param view
     */
    public void goToAddress(View view) {
        // The view argument is not read, which is why code elsewhere in this activity passes null.
        // Request code 0 matches nothing in onActivityResult other than the Facebook hand-off.
        Intent intent = new Intent(this, AddressActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Hands the Google sign-in result over when the request code is RC_SIGN_IN
     * and always passes the result on to the Facebook callback manager.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_SIGN_IN is 100, which separates the Google result from the request code 0 used for
        // the other screens started here.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        // Called for every result, whatever the request code, because the Facebook LoginButton
        // relies on this hand-off.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Callback received when a form on the Validator fails validation.
     *
     * @param view Offending {@link View}.
     * @param rule Failed {@link Rule}.
     */
    @Override
    public void onValidationFailed(final View view, final Rule<?> rule) {
        // May run on the validator's background thread, so the field error and focus change are
        // posted to the UI thread. Saripaar reports the first failing rule by order.
        final String message = rule.getFailureMessage();
        if (view instanceof EditText) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();
                    ((EditText) view).setError(message);
                }
            });
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        // Hides the loading view the connect click showed, so the user can correct the field.
        stopProgressDialog();
    }

    /**
     * Callback received when all forms on the Validator have passed
     * validation.
     */
    @Override
    public void onValidationSucceeded() {
        // Builds the user from the validated form. The password is kept apart in enteredPassword
        // and not on the User. uploadedUser is assigned before the OTP request because resend,
        // validateOtp and the creation response all read it later.
        User user = new User();
        user.setFirstName(firstNameText.getText().toString());

        // getText().toString() never returns null, so the emptiness check is what matters: a blank
        // or all-space last name is left unset, and uploadUserToBackend then omits it.
        String lastNameString = lastNameText.getText().toString().trim();
        if (lastNameString != null && !lastNameString.isEmpty()) {
            user.setLastName(lastNameString);
        }

        user.setEmail(emailText.getText().toString());
        user.setPhoneNumber(phoneNumberText.getText().toString());
        enteredPassword = passwordText.getText().toString();
        uploadedUser = user;
        getOtpForUser(uploadedUser);

    }

    /**
     * This function calls the backend to send a verification code to the entered phone number
     */
    private void getOtpForUser(User user) {
        // Sends the phone number and email to the verificationCode endpoint, which answers either
        // with a sent code or with a uniqueness error on one of the two fields.
        JSONObject otpJson = new JSONObject();
        try {
            otpJson.put("phoneNumber", user.getPhoneNumber());
            otpJson.put("email",user.getEmail());
            final VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
            volleySingleton.addToRequestQueue(createOtpJsonObjectRequest(verificationApiUrl, otpJson));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the OTP request. Success is judged by the absence of a "message" key: the OTP form is
     * shown and any earlier code is cleared. A "must be unique" message sends the user back to the
     * form with the error on the field named by "field". Any other message only hides the loading
     * view.
     */
    private JsonObjectRequest createOtpJsonObjectRequest(String url, JSONObject data) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());
                        otpReceived = !response.has("message");
                        try {
                            if (otpReceived == true) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInForm.setVisibility(View.GONE);
                                        otpForm.setVisibility(View.VISIBLE);
                                        verificationCodeText.setText("");
                                        Toast.makeText(SignInActivity.this, "A verification code has been sent to your phone", Toast.LENGTH_LONG).show();
                                    }
                                });

                            } else {
                                // A field value other than "phoneNumber" is treated as the email,
                                // so a duplicate on any other field marks the email input.
                                if (response.getString("message").contains("must be unique")) {
                                    if (response.getString("field").equals("phoneNumber")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                otpForm.setVisibility(View.GONE);
                                                signInForm.setVisibility(View.VISIBLE);
                                                phoneNumberText.requestFocus();
                                                phoneNumberText.setError("This phone number is already registered");
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                otpForm.setVisibility(View.GONE);
                                                signInForm.setVisibility(View.VISIBLE);
                                                emailText.requestFocus();
                                                emailText.setError("This email is already registered");
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached on every response path, including after a caught JSONException,
                        // so the loading view is always hidden once a response arrives.
                        stopProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when no response arrived, for example on a timeout;
                    // the resulting exception is caught, and only the loading view is hidden.
                    String responseBody = new String(error.networkResponse.data, "UTF8");
                    Log.d("JSONObjectRequest", "Error: " + responseBody);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopProgressDialog();
            }
        });
        // Zero retries mean a timed-out POST is not sent again, which would otherwise request a
        // second verification code.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonRequest;
    }

    private void uploadUserToBackend(User user, String receivedOtp) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("firstName", user.getFirstName());
            // A null or empty last name leaves the key out of the body altogether.
            if (user.getLastName() != null && !user.getLastName().isEmpty()) {
                userJson.put("lastName", user.getLastName());
            }
            userJson.put("username", user.getEmail().toLowerCase());
            userJson.put("email", user.getEmail().toLowerCase());
            userJson.put("phoneNumber", user.getPhoneNumber());
            userJson.put("password", enteredPassword);
            userJson.put("channel","Android");
            // While referralText is null, put removes the key, so signUpCode appears only after a
            // successful referral check.
            userJson.put("signUpCode",referralText);
            userJson.put("signUpOTP",receivedOtp);
            JSONObject hubJson = new JSONObject();
            hubJson.put("class", "in.melvarel.Hub");
            hubJson.put("id", SplashActivity.hubId);
            userJson.put("hub", hubJson);

            final VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
            volleySingleton.addToRequestQueue(createUserJsonObjectRequest(userApiUrl, userJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the user-creation request. On success it records the server id and sets the credit
     * total to totalCredits plus transactionalCredits, for example 50 + 20 = 70. If
     * transactionalCredits is absent, getInt throws and the total falls back to totalCredits
     * alone, 50.
     */
    private JsonObjectRequest createUserJsonObjectRequest(String url, JSONObject data) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("JSONObjectRequest", response.toString());
                        try {
                            uploadedUser.setObjectId(response.getString("id"));
                            try {
                                MainActivity.creditAmount = response.getInt("totalCredits") +response.getInt("transactionalCredits");
                            } catch (Exception e) {
                                // If totalCredits is also missing, this throws to the outer catch,
                                // and the credit amount keeps its previous value.
                                MainActivity.creditAmount = response.getInt("totalCredits");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Set even when parsing failed above, so registerNewUser still stores the
                        // user and moves on, possibly without an object id.
                        userRegistered=true;
                        stopProgressDialog();
                        registerNewUser(uploadedUser);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Scans the "errors" array in the error body and stops at the first entry that
                // matches. A "must be unique" message marks the phone or the email, depending on
                // "field". Otherwise a "signUpOTP" field marks a wrong code. For example,
                // {"errors":[{"field":"signUpOTP","message":"x"}]} shows the code error.
                Boolean ifEmailExist=false;
                Boolean ifPhoneExist=false;
                Boolean ifOtpWrong=false;
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF8");
                    Log.d("JSONObjectRequest", "Error: " + responseBody);
                    JSONObject responses = new JSONObject(responseBody);
                    JSONArray jsonArray = responses.getJSONArray("errors");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject json_data = jsonArray.getJSONObject(i);
                        // An entry without "message" or "field" throws, the scan stops, and no
                        // field error is shown; the loading view is still hidden.
                        if (json_data.getString("message").contains("must be unique")) {
                            if (json_data.getString("field").equals("phoneNumber")) {
                                ifPhoneExist=true;
                                break;
                            }else {
                                ifEmailExist=true;
                                break;
                            }
                        } else if (json_data.getString("field").equals("signUpOTP")) {
                            ifOtpWrong=true;
                            break;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Duplicate email or phone sends the user back to the sign-up form, but a wrong
                // code keeps the OTP form open for another try.
                if(ifEmailExist){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            otpForm.setVisibility(View.GONE);
                            signInForm.setVisibility(View.VISIBLE);
                            emailText.requestFocus();
                            emailText.setError("This email is already registered");
                        }
                    });
                }else if(ifPhoneExist){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            otpForm.setVisibility(View.GONE);
                            signInForm.setVisibility(View.VISIBLE);
                            phoneNumberText.requestFocus();
                            phoneNumberText.setError("This phone number is already registered");
                        }
                    });
                }else if(ifOtpWrong){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            verificationCodeText.requestFocus();
                            verificationCodeText.setError("Entered verification code is incorrect");
                        }
                    });
                }
                stopProgressDialog();
            }
        });
        // Zero retries here too, so a slow creation POST is not submitted twice.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonRequest;
    }
    /**
     * Lifecycle method that will be called once the activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sets the visible toolbar title on every resume, in place of the hidden action bar title.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Sign up");
    }

    /**
     * Lifecycle method that will be called once the activity pauses
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Lifecycle method that will be called once the activity stops
     */
    @Override
    public void onStop() {
        // Dismisses the ConnectionDetector dialog before super.onStop when it is showing.
        if (ConnectionDetector.alertDialog!=null && ConnectionDetector.alertDialog.isShowing()){
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    /**
     * Lifecycle method that will be called once the activity starts
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Lifecycle method that will be called before the activity is destroyed
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Lifecycle method that will be called after onStart()
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Lifecycle method that will be called when this activity is called from any other activity
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Posts to the UI thread, so validator threads, the OTP thread and Volley callbacks can all
     * call it. The loading view is a single view toggled by visibility, with no count of nested
     * calls.
     */
    void startProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The counterpart to startProgressDialog: one call hides the view no matter how many start
     * calls came before it.
     */
    void stopProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
            }
        });
    }
    /**
     * Created lazily inside getGCMRegId's background task, then reused by later calls.
     */
    GoogleCloudMessaging gcm;
    /**
     * Static, so a registration id from an earlier run of getGCMRegId stays visible to later
     * instances and to formDeviceJsonAndCall.
     */
    public static String gcmId;
    /**
     * Sender id passed to GoogleCloudMessaging.register.
     */
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    /**
     * These URLs are built from SplashActivity.serverApiUrl when the activity object is
     * constructed, so that value has to be set before this activity is created.
     */
    String userApiUrl = SplashActivity.serverApiUrl + "user";
    String verificationApiUrl = SplashActivity.serverApiUrl + "verificationCode";
    String walletApiUrl = SplashActivity.serverApiUrl + "wallet";
    SharedPreferences prefgcm;
    /**
     * Set from each OTP response; true when the response had no "message" key.
     */
    Boolean otpReceived=false;
    /**
     * Gate for registerNewUser, set only by the user-creation success handler.
     */
    Boolean userRegistered=false;
    Boolean checkReferralFlag=false;
    /**
     * Registers for GCM in doInBackground, because register makes a blocking network call, and
     * saves the id to preferences. onPostExecute runs on the UI thread and sends the device record
     * only when an id exists. After an IOException, gcmId keeps its earlier value.
     */
    public void getGCMRegId(){
        AsyncTask<Void, Void, Void> ayncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

                }
                try {
                    gcmId = gcm.register(PROJECT_NUMBER);
                    prefgcm.edit().putString("GCMID", gcmId).apply();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(gcmId != null) {
                    //send this gcmId to server
                    formDeviceJsonAndCall();
                }
            }
        };

        // Starts the background registration; this method returns at once.
        ayncTask.execute(null, null, null);
    }
    /**
     * Password from the form, held only until uploadUserToBackend puts it in the creation body.
     */
    private String enteredPassword;

    /**
     * Builds the device record: the registration id, platform, hub, build details, IMEI and app
     * version code. The user reference is added only if the database has a logged-in user, which
     * registerNewUser inserts before registration starts. After a JSONException the partly built
     * object is still posted.
     */
    final void formDeviceJsonAndCall(){
        JSONObject device = new JSONObject();
        JSONObject hub = null;
        try {
            device.put("identifier",gcmId);
            device.put("deviceType", "Android");

            JSONObject user = new JSONObject();
            DBHelper db = new DBHelper(getApplicationContext());
            User u = db.getCurrentLoggedInUser();
            db.closeDB();
            if (u != null) {
                user.put("id", u.getObjectId());
                user.put("class", "in.melvarel.User");
                device.put("user", user);
            }

            hub = new JSONObject();
            hub.put("id", SplashActivity.hubId);
            hub.put("class","in.melvarel.Hub");
            device.put("hub", hub);

            device.put("manufacturer", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("osVersion", Build.VERSION.RELEASE);
            // getIMEI needs READ_PHONE_STATE, and registerNewUser checks that permission before
            // GCM registration begins. When getDeviceId returns null, put drops the "imei" key.
            device.put("imei", getIMEI(this));
            device.put("appVersion", getVersion(this));
            device.put("sendNotification",true);


            Log.d("deviceJson", device.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final VolleySingleton volleySingleton = VolleySingleton.getInstance(getApplicationContext(), this);
        volleySingleton.addToRequestQueue(createDeviceJsonObjectRequest(SplashActivity.serverApiUrl + "device", device));
    }

    /**
     * Builds the POST for the device record; both the response and any error are only logged.
     */
    private JsonObjectRequest createDeviceJsonObjectRequest(String url, JSONObject data) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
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
     * Returns the device id from TelephonyManager, which can be null on hardware without
     * telephony.
     */
    public  String getIMEI(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = mngr.getDeviceId();
        return imei;
    }
    /**
     * Returns this app's versionCode from its own PackageInfo; the lookup error is ignored.
     */
    public static int getVersion (Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info.versionCode;
}
    /**
     * Request code for the Google sign-in intent, checked in onActivityResult.
     */
    private int RC_SIGN_IN = 100;
    /**
     * Required by enableAutoManage; connection failures are received here and ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
