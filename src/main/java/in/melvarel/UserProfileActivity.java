/*
 * Shows and edits the logged-in user's profile and lists the user's saved cards. onCreate fills
 * the name, email and phone fields from the local DBHelper user and starts getSavedCards, which
 * POSTs a hashed command and turns each returned card into a StoreCard for
 * SavedCardProfileAdapter. Touching an editable field reveals the Save menu item; Save runs
 * saveUser, which posts the edited user as JSON. Only when the server replies with success is the
 * local database updated and the fields refreshed. The shared menu field links the touch
 * listeners, the Save item and hideKeyboardAndRemoveFocus, and it stays null until
 * onCreateOptionsMenu runs.
 */
package in.melvarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.linearlistview.LinearListView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity{

    TextView activityName;
    TextView previousOrderButton,manageCardButton,manageAddressButton;
    LinearListView listview_savedcards;
    private Toolbar mToolbar;
    SavedCardProfileAdapter savedCardAdapter;
    Menu menu;
    EditText firstName,lastName,emailaddress,mobile;
    int i = 0;
    ArrayList<StoreCard> storeCardArrayList = new ArrayList<StoreCard>();
    /**
     * Built from SplashActivity.gatewayUrl when the activity instance is created, so that value
     * must already be set before this screen opens.
     */
    private String savedcard_url = SplashActivity.gatewayUrl + "merchant/postservice.php?form=2";
    private String key = "YOUR_MERCHANT_KEY";
    private String salt = "YOUR_MERCHANT_SALT";
    /**
     * Endpoint for the profile update POST, taken from SplashActivity.serverApiUrl at construction
     * time in the same way.
     */
    String userApiUrl =  SplashActivity.serverApiUrl + "user";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        listview_savedcards = (LinearListView) findViewById(R.id.cardsListViewProfile);
        // The card list starts hidden and is shown only when the manage-cards button toggles it.
        listview_savedcards.setVisibility(View.GONE);

        previousOrderButton = (TextView) findViewById(R.id.viewPreviousOrderButton);
        manageCardButton = (TextView) findViewById(R.id.manageSavedCardButton);
        manageAddressButton = (TextView) findViewById(R.id.manageAddressButton);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("My Account");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        firstName = (EditText)findViewById(R.id.profileNameFirst);
        lastName = (EditText)findViewById(R.id.profileNameLast);
        emailaddress = (EditText)findViewById(R.id.profileEmail);
        mobile = (EditText)findViewById(R.id.profilePhone);
        // Each field's touch listener reveals Save once the menu exists and makes the field
        // focusable again after hideKeyboardAndRemoveFocus has turned focus off. It returns false
        // so the EditText still handles the touch itself.
        firstName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(menu != null) {
                    MenuItem saveButton = menu.findItem(R.id.action_edit);
                    saveButton.setVisible(true);
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        lastName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(menu != null) {
                    MenuItem saveButton = menu.findItem(R.id.action_edit);
                    saveButton.setVisible(true);
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        emailaddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(menu != null) {
                    MenuItem saveButton = menu.findItem(R.id.action_edit);
                    saveButton.setVisible(true);
                }
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        DBHelper db = new DBHelper(getApplicationContext());
        // First and last name share one try block, so a failure reading either one clears the
        // last-name field.
        try {
            firstName.setText(db.getCurrentLoggedInUser().getFirstName());
            lastName.setText(db.getCurrentLoggedInUser().getLastName());
        }catch (Exception e) {
            e.printStackTrace();
            lastName.setText("");
        }
        // Email and phone are read in separate try blocks so that a failure on one does not stop
        // the other from being filled.
        try {
            emailaddress.setText(db.getCurrentLoggedInUser().getEmail());
        }catch (Exception e) {
            e.printStackTrace();

        }
        try {
            mobile.setText(db.getCurrentLoggedInUser().getPhoneNumber());
        }catch (Exception e) {
            e.printStackTrace();

        }
        previousOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserProfileActivity.this,MyOrdersActivity.class);
                startActivity(i);
            }
        });

        manageCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between VISIBLE and GONE; any other state, such as INVISIBLE, is treated
                // as hidden and becomes VISIBLE.
                if(listview_savedcards.getVisibility() == View.VISIBLE) {
                    listview_savedcards.setVisibility(View.GONE);
                }else
                {
                    listview_savedcards.setVisibility(View.VISIBLE);
                }
            }
        });
        manageAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressList();
            }
        });

        // Starts the card request as soon as the views are bound; the list fills in later when the
        // response arrives.
        getSavedCards();
    }

    public void showAddressList() {
        Intent i = new Intent(this,AddressActivity.class);
        startActivity(i);
    }

    /**
     * Sends a form POST for the "get_user_cards" command and builds the adapter from the JSON
     * object's "user_cards" map. Errors are logged and shown in a long toast.
     */
    public void getSavedCards() {
        RequestQueue queue = VolleySingleton.getInstance(getApplicationContext(), this).getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, savedcard_url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject_store_card = new JSONObject(response);

                            Log.d("Response", response);
                            String status = jsonObject_store_card.get("status").toString();

                            // Each key of "user_cards" is used as the card's token, and its value
                            // supplies card_no, card_brand and card_mode. A missing field throws
                            // JSONException, which drops the rest of the parsing.
                            JSONObject jsonObject = jsonObject_store_card.getJSONObject("user_cards");

                            Iterator<String> iter = jsonObject.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                Log.d("key",key);

                                StoreCard sc = new StoreCard();
                                sc.setCardNum(jsonObject.getJSONObject(key).getString("card_no"));
                                sc.setCardToken(key);
                                sc.setCardBrand(jsonObject.getJSONObject(key).getString("card_brand"));
                                sc.setCardType(jsonObject.getJSONObject(key).getString("card_mode"));

                                // Cards are appended to the field-level list, so calling this
                                // method again adds to the existing entries.
                                storeCardArrayList.add(sc);
                            }

                            // The status is matched as a substring, so both "1" and "10" count as
                            // success. Cards parsed before this check are already in the list
                            // either way.
                            if(status.contains("1"))
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        savedCardAdapter = new SavedCardProfileAdapter(UserProfileActivity.this, storeCardArrayList, getResources());
                                        listview_savedcards.setAdapter(savedCardAdapter);
                                        // The adapter is attached, but the list stays hidden until
                                        // the user taps the manage-cards button.
                                        listview_savedcards.setVisibility(View.GONE);
                                    }
                                });

                            }
                            else
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("Card Saved", "false");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                        Toast.makeText(UserProfileActivity.this, error.toString(), Toast.LENGTH_LONG).show();

                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Runs when the request is sent, so it reads the logged-in user's email at that
                // time; the user must exist or getEmail fails.
                DBHelper db = new DBHelper(getApplicationContext());
                User currentUser = db.getCurrentLoggedInUser();
                String current_user = currentUser.getEmail();

                Map<String, String> params = new HashMap<String, String>();
                params.put("key", key);
                params.put("command", "get_user_cards");
                // The hash input joins key, command, "key:email" and salt with pipes. For example,
                // key "K" and email "a@b" give "K|get_user_cards|K:a@b|salt" before hashing. The
                // var1 parameter repeats the same "K:a@b" part.
                params.put("hash", getHash(key + "|" + "get_user_cards" + "|" + key + ":" + current_user + "|" + salt));
                params.put("var1", key + ":" + current_user);

                return params;
            }

        };

        queue.add(postRequest);


    }

    /**
     * Returns the SHA-512 digest of the message as lowercase hex, 64 bytes giving 128 characters.
     * It returns null if the algorithm is unavailable.
     */
    public String getHash(String message) {
        String s = null;
        try {
            // getBytes with no argument uses the platform's default charset, which determines the
            // bytes that are hashed.
            byte buffer[] =message.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA512");
            md.update(buffer);
            byte digest[] = md.digest();
            s="";

            for (int i=0;i<digest.length;i++)
            {
                // Masking with 0xFF turns a negative byte into 0–255. For example, -1 becomes 255,
                // which is written as "ff".
                int b = digest[i] & 0xFF;

                // Single-digit values get a leading zero, so byte 0x0A gives "0a" rather than "a",
                // keeping every byte exactly two characters.
                if (Integer.toHexString(b).length() == 1)
                    s= s+"0";
                s=s+Integer.toHexString(b);
            }

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes a shared static on every resume, so the value names this screen whenever it
        // returns to the foreground.
        MainActivity.addressRoute = "Profile";
        activityName = (TextView)mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("My Account");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored for the touch listeners and hideKeyboardAndRemoveFocus, which both
        // check for null because touches can happen before this method runs.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);

        // Get the text view
        final MenuItem item;
        String title = "Save";

        item = menu.findItem(R.id.action_edit);
        // The Save item uses a custom action view, and clicks on a custom action view are not
        // routed to onOptionsItemSelected automatically. The listener below forwards them with
        // performIdentifierAction so they reach saveUser.
        LinearLayout linearLayout = (LinearLayout) item.getActionView();
        TextView tv = (TextView) linearLayout.findViewById(R.id.faqtextview);

        // Set the text
        tv.setText(title);

        final Menu m = menu;

        // Set the click event
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(item.getItemId(),0);
            }
        });
        // Save stays hidden until a name or email field is touched.
        item.setVisible(false);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnItem = false;
        int id = item.getItemId();
        switch (id) {

            case R.id.action_edit:
                saveUser();
                returnItem = true;
                break;
            default:
                // Every item except Save, including the toolbar's home item, leaves the screen
                // through onBackPressed before the superclass handles it.
                onBackPressed();
                returnItem = super.onOptionsItemSelected(item);

        }

        return returnItem;
    }

    /**
     * Copies only first name, last name and email from the fields onto the stored user; the phone
     * field is not read. Any exception, such as having no logged-in user, shows a validation toast
     * and sends nothing.
     */
    private void saveUser() {
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        try {
            User user = dbHelper.getCurrentLoggedInUser();
            user.setFirstName(firstName.getText().toString());
            user.setLastName(lastName.getText().toString());
            user.setEmail(emailaddress.getText().toString());
            uploadUserToBackend(user);
        }catch (Exception e) {
            Toast.makeText(this,"Enter valid details",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Called only after the server accepts the update, so the local copy and the fields change
     * only on success.
     */
    private void updateUserInDB(User user) {
        DBHelper db1 = new DBHelper(getApplicationContext());
        db1.updateUser(user);
        db1.closeDB();
        firstName.setText(user.getFirstName());
        try {
            lastName.setText(user.getLastName());
        }catch (Exception e) {
            lastName.setText("");
            e.printStackTrace();
        }
        emailaddress.setText(user.getEmail());
    }

    /**
     * The username is sent equal to the email. The progress indicator starts only after the JSON
     * is built, so a JSONException leaves it hidden and no request is queued.
     */
    private void uploadUserToBackend(final User user) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("id", user.getObjectId());
            userJson.put("firstName", user.getFirstName());
            userJson.put("lastName", user.getLastName());
            userJson.put("email", user.getEmail());
            userJson.put("username", user.getEmail());


            Log.d("JSONObjectRequest", userJson.toString());
            startProgressDialog();
            VolleySingleton volleyInstance = VolleySingleton.getInstance(getApplicationContext(), this);
            volleyInstance.addToRequestQueue(createPostJsonObjectRequest(userApiUrl, userJson, user));
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Creates a new {@link JsonObjectRequest} for POSTing the JSON objects via network.
     *
     * @return a new JsonObjectRequest that posts JSON
     */
    private JsonObjectRequest createPostJsonObjectRequest (String url, JSONObject requestJson, final User user){
        // Both listeners stop the progress indicator and hide the keyboard, so the screen returns
        // to its read-only state whether the request succeeds or fails.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                url, requestJson,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                        //json response
                        stopProgressDialog();
                        hideKeyboardAndRemoveFocus();
                        DBHelper db = new DBHelper(getApplicationContext());
                        // This database read and close do not affect the result; updateUserInDB
                        // writes the user object that was sent.
                        db.getCurrentLoggedInUser();
                        db.closeDB();
                        Log.d("JSONObjectSuccess", response.toString());
                        updateUserInDB(user);

                    }
                },
                new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            hideKeyboardAndRemoveFocus();
                            stopProgressDialog();
                            // A null networkResponse (no reply, for example a timeout) yields an
                            // empty body, which falls to the generic error toast.
                            String responseBody = error.networkResponse == null ? "" : new String(error.networkResponse.data, "UTF8");
                            Log.d("JSONObjectRequest", "Error: " + responseBody);
                            // Any error body that contains "email" is reported as a
                            // duplicate-email failure.
                            if(responseBody.contains("email")) {
                                Toast.makeText(UserProfileActivity.this, "An account with this email address already exists!", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(UserProfileActivity.this, "Error updating profile, please try again.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

        );

        //Avoid Multiple requests instead of retry.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        return jsonRequest;
    }

    /**
     * Hides Save and turns off focus on the name and email fields so they need another touch to
     * edit. The touch listeners in onCreate undo this.
     */
    private void hideKeyboardAndRemoveFocus() {
        if(menu != null) {
            MenuItem saveButton = menu.findItem(R.id.action_edit);
            saveButton.setVisible(false);
        }
        firstName.setFocusable(false);
        lastName.setFocusable(false);
        emailaddress.setFocusable(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the decor view's window token so the keyboard hides whichever field had it open.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * This and the following lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onStop() {
        super.onStop();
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
     * Shows the loading indicator in the layout. stopProgressDialog hides it with GONE, so it
     * takes no space while the screen is idle.
     */
    void startProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }

    void stopProgressDialog() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }
}
