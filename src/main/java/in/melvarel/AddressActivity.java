/*
 * Loads the logged-in user and the locality saved in shared preferences, fills the locality
 * spinner, then lists the addresses DBHelper holds for the current route. Every add or delete
 * writes to the local database first, reloads the list, and then posts the user's full address
 * list to the server, so the screen shows the change even if the upload fails. The route is read
 * from the static MainActivity.addressRoute at each check, not fixed at creation. The static
 * addressCheckout flag, set by the order result screens, makes this screen finish with result 107
 * from onActivityResult or onResume, whichever sees it first.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivery address screen. On the checkout path (MainActivity.addressRoute "Menu") it lists the
 * user's addresses in the chosen locality; tapping one opens CheckoutActivity with it
 * as extra "userAddress". From the profile ("Profile") it only manages the addresses: add, and
 * delete by tapping one. Addresses are kept through DBHelper and the whole list is sent to the
 * server with the user (POST user {id, addresses}).
 */
public class AddressActivity extends AppCompatActivity {

    // Set true by OrderSuccessActivity and OrderFailureActivity when a checkout ends: this screen
    // then closes itself so the stack unwinds to the menu.
    public static boolean addressCheckout = false;

    private User currentUser;
    /**
     * Refilled by every showAddresses call; its order matches the list rows, so a tapped position
     * indexes straight into it.
     */
    private List<Address> addresses;
    private ListView addressList;
    private TextView heading;
    private View addressForm;
    private EditText fullAddressText;
    private EditText landmarkText;
    private Spinner localitySpinner;
    /**
     * Read once in onCreate; used both to preselect the spinner and to filter the checkout list.
     */
    private String userLocality;
    /**
     * Built when the activity is constructed, so it uses whatever SplashActivity.serverApiUrl
     * holds at that moment.
     */
    private String userApiUrl = SplashActivity.serverApiUrl + "user";
    private Toolbar mToolbar;
    TextView activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        // Cleared on every new screen so a flag left from an earlier checkout cannot close this
        // one straight away.
        addressCheckout = false;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Delivery Address");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The user is read once and kept; each database use opens a DBHelper and closes it right
        // after.
        DBHelper db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        heading = (TextView) findViewById(R.id.address_text);
        addressList = (ListView) findViewById(R.id.address_list);
        addressForm = findViewById(R.id.address_form);
        fullAddressText = (EditText) findViewById(R.id.address_full);
        landmarkText = (EditText) findViewById(R.id.address_landmark);
        localitySpinner = (Spinner) findViewById(R.id.address_locality);

        userLocality = getApplicationContext()
                .getSharedPreferences(UserLocationActivity2.LOCALITY_PREFERENCES, Context.MODE_PRIVATE)
                .getString(UserLocationActivity2.KEY_USER_LOCALITY, null);
        // On the checkout path only the chosen locality, whose menu is in the cart, is delivered to.
        ArrayList<String> localities = isProfileRoute() ? new ArrayList<String>(UserLocationActivity2.localityHubId.keySet())
                : new ArrayList<String>(Collections.singletonList(userLocality));
        localitySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, localities));
        // Preselects only when the saved locality is in the list; otherwise the spinner keeps its
        // first entry.
        if (localities.indexOf(userLocality) >= 0) {
            localitySpinner.setSelection(localities.indexOf(userLocality));
        }

        findViewById(R.id.address_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button toggles the form, so a second tap hides it again without saving.
                addressForm.setVisibility(addressForm.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.address_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The route is checked at tap time: on the profile path a tap asks to delete, and
                // on the checkout path it starts checkout for the tapped address and waits for its
                // result.
                if (isProfileRoute()) {
                    showDeleteAddressDialog(addresses.get(position));
                } else {
                    Intent intent = new Intent(AddressActivity.this, CheckoutActivity.class);
                    intent.putExtra("userAddress", addresses.get(position));
                    // The result comes back to onActivityResult, which also finishes this screen
                    // when a checkout has ended.
                    startActivityForResult(intent, MainActivity.ORDER_PLACE_REQUEST);
                }
            }
        });

        showAddresses();
    }

    /**
     * The match ignores case, so "profile" counts too; any other value, including null, means the
     * checkout path.
     */
    private boolean isProfileRoute() {
        return "Profile".equalsIgnoreCase(MainActivity.addressRoute);
    }

    private void showAddresses() {
        DBHelper db = new DBHelper(getApplicationContext());
        // On the checkout path only addresses in the saved locality are listed, matching the
        // single spinner entry.
        addresses = isProfileRoute() ? db.getAllAddressesForUser(currentUser)
                : db.getSelectedLocalityAddressesForUser(currentUser, userLocality);
        db.closeDB();

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Address address : addresses) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("fullAddress", address.getFullAddress());
            // The second line is the landmark, if non-empty, then the locality: a landmark "Near
            // the park" in locality "Central" gives "Near the park, Central", and without a
            // landmark it is just "Central".
            row.put("detail", (address.getLandmark() != null && address.getLandmark().length() > 0
                    ? address.getLandmark() + ", " : "") + address.getLocality());
            rows.add(row);
        }
        addressList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"fullAddress", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));

        if (isProfileRoute()) {
            heading.setText(addresses.isEmpty() ? "You have no saved addresses yet." : "Your addresses (tap one to delete it)");
        } else if (addresses.isEmpty()) {
            // On the checkout path an empty list opens the form at once, because an address must
            // be added before checkout can go on.
            heading.setText("Add an address to deliver to.");
            addressForm.setVisibility(View.VISIBLE);
        } else {
            heading.setText("Choose a delivery address");
        }
    }

    /**
     * Validates the form, stores the address, resets the form, and refreshes both the list and the
     * server copy, in that order.
     */
    private void saveAddress() {
        String fullAddress = fullAddressText.getText().toString().trim();
        if (fullAddress.length() == 0) {
            fullAddressText.setError("Please enter your address");
            return;
        }
        // With no locality selected, the save stops without any message.
        if (localitySpinner.getSelectedItem() == null) {
            return;
        }
        Address address = new Address();
        address.setFullAddress(fullAddress);
        String landmark = landmarkText.getText().toString().trim();
        // A blank landmark leaves the field unset, and the server upload then sends it as JSON
        // null.
        if (landmark.length() > 0) {
            address.setLandmark(landmark);
        }
        address.setLocality(localitySpinner.getSelectedItem().toString());

        DBHelper db = new DBHelper(getApplicationContext());
        // Stored for the current user before the list is reloaded, so showAddresses picks up the
        // new row.
        db.insertAddressForUser(currentUser, address);
        db.closeDB();

        fullAddressText.setText("");
        landmarkText.setText("");
        addressForm.setVisibility(View.GONE);
        showAddresses();
        sendAddressesToServer();
    }

    private void showDeleteAddressDialog(final Address address) {
        new AlertDialog.Builder(this)
                .setMessage("Delete this address?\n" + address.getFullAddress())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper db = new DBHelper(getApplicationContext());
                        // Deleted locally first; the server learns of the deletion only through
                        // the full list sent next.
                        db.deleteAddress(address);
                        db.closeDB();
                        showAddresses();
                        sendAddressesToServer();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The server keeps the user's addresses as the user JSON lists them:
     * addresses[{fullAddress, landmark, deliveryArea{name}}].
     */
    private void sendAddressesToServer() {
        DBHelper db = new DBHelper(getApplicationContext());
        // All of the user's addresses are read, not only the listed ones. On the checkout path the
        // list holds one locality, and sending only those would drop the others from the user's
        // list on the server.
        List<Address> all = db.getAllAddressesForUser(currentUser);
        db.closeDB();
        try {
            JSONArray addressArray = new JSONArray();
            for (Address address : all) {
                JSONObject addressJson = new JSONObject();
                addressJson.put("fullAddress", address.getFullAddress());
                addressJson.put("landmark", address.getLandmark() == null ? JSONObject.NULL : address.getLandmark());
                addressJson.put("deliveryArea", new JSONObject().put("name", address.getLocality()));
                addressArray.put(addressJson);
            }
            JSONObject userJson = new JSONObject();
            userJson.put("id", currentUser.getObjectId());
            userJson.put("addresses", addressArray);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, userApiUrl, userJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("addresses", response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure only shows a toast; the local database keeps the change, and the
                    // next add or delete sends the whole list again.
                    Toast.makeText(AddressActivity.this, "Could not save your addresses. Please check your connection.", Toast.LENGTH_SHORT).show();
                }
            });
            VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
        } catch (JSONException e) {
            // If building the JSON fails, the error is only logged and nothing is sent.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after CheckoutActivity returns, so a finished checkout unwinds through this screen
        // too.
        closeIfCheckoutEnded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Delivery Address");
        // Checked here as well as in onActivityResult; whichever sees the flag first clears it and
        // finishes.
        closeIfCheckoutEnded();
    }

    /**
     * A checkout ended (order placed or failed): leave with 107, so the caller unwinds to the menu.
     */
    private void closeIfCheckoutEnded() {
        if (addressCheckout) {
            // Cleared before finishing so the second of the two callers does not call setResult
            // and finish again.
            addressCheckout = false;
            setResult(107);
            finish();
        }
    }
}
