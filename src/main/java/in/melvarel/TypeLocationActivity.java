/*
 * Keeps a list of localities in step with a text field. Every edit rebuilds shownLocalities from
 * the static map UserLocationActivity2.localityHubId and then refreshes the adapter. If that map
 * is still empty when the screen opens, the hub list is fetched first and stored through
 * UserLocationActivity2.storeHubs, and then the same filter runs. A tap saves the locality under
 * UserLocationActivity2's preference key. It then restarts that screen in a fresh task, which
 * reads the saved value and loads the hub.
 */
package in.melvarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The locality form opened from the menu's toolbar (extra msg "Show Form Menu"). Typing filters
 * the localities of all hubs; a pick is saved and the menu is loaded again through
 * UserLocationActivity2.
 */
public class TypeLocationActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    TextView activityName;
    private EditText localityInput;
    private ListView localityList;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * The adapter wraps this same list object. That is why it is cleared and refilled in place and
     * never replaced.
     */
    private final ArrayList<String> shownLocalities = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_location);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Change locality");
        // The action bar's own title is hidden. The screen name shows in the toolbar's TextView
        // instead, which onResume sets.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        localityInput = (EditText) findViewById(R.id.type_location_input);
        localityList = (ListView) findViewById(R.id.type_location_list);
        emptyText = (TextView) findViewById(R.id.type_location_empty);
        progressBar = (ProgressBar) findViewById(R.id.type_location_progress);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownLocalities);
        localityList.setAdapter(adapter);
        localityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shownLocalities directly. This is valid because the adapter
                // draws its rows from that very list.
                pickLocality(shownLocalities.get(position));
            }
        });
        localityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs once per edit, so each keystroke scans the whole locality map again.
                filterLocalities();
            }
        });

        // A non-empty static map means the hubs were already loaded in this process, so the list
        // can show without a request.
        if (UserLocationActivity2.localityHubId.isEmpty()) {
            loadHubs();
        } else {
            filterLocalities();
        }
    }

    private void loadHubs() {
        progressBar.setVisibility(View.VISIBLE);
        // The base URL ends with "/", which gives the path .../hub.
        JsonArrayRequest request = new JsonArrayRequest(SplashActivity.serverApiUrl + "hub",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.setVisibility(View.GONE);
                        // storeHubs clears and refills the shared static map, so
                        // UserLocationActivity2 also sees this fresh list.
                        UserLocationActivity2.storeHubs(response);
                        filterLocalities();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                // The list stays empty and this message shows. Nothing retries until the screen is
                // opened again.
                emptyText.setText("Couldn't load the localities. Please check your connection.");
                emptyText.setVisibility(View.VISIBLE);
            }
        });
        // Caching is off, so each load asks the server rather than reusing an old response.
        request.setShouldCache(false);
        VolleySingleton.getInstance(getApplicationContext(), this).addToRequestQueue(request);
    }

    private void filterLocalities() {
        // The match is a case-insensitive substring test, so typing "NAG" lists "Anna Nagar". A
        // blank entry lists every locality.
        String typed = localityInput.getText().toString().trim().toLowerCase();
        shownLocalities.clear();
        for (String locality : UserLocationActivity2.localityHubId.keySet()) {
            if (locality.toLowerCase().contains(typed)) {
                shownLocalities.add(locality);
            }
        }
        adapter.notifyDataSetChanged();
        // The text is reset on each pass because a failed load in loadHubs leaves a different
        // message here.
        emptyText.setText("We don't deliver there yet");
        // Shown whenever nothing matches. That includes the case where no hub list has loaded.
        emptyText.setVisibility(shownLocalities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void pickLocality(String locality) {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences(UserLocationActivity2.LOCALITY_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(UserLocationActivity2.KEY_USER_LOCALITY, locality);
        // commit writes synchronously, so the locality is stored before the next screen reads it.
        editor.commit();

        // The old menu goes with the cleared task; UserLocationActivity2 loads the new hub's.
        Intent intent = new Intent(this, UserLocationActivity2.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, including the old menu and
        // this form. Back from the new menu therefore cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is looked up again on each resume so the name shows after the activity
        // returns to the front.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Change locality");
    }
}
