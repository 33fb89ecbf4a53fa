/*
 * Shows a static about page under the app's custom toolbar, whose back button returns to the
 * previous screen.
 */
package in.melvarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * About us, from the drawer's last row: plain text.
 */
public class AboutUsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    TextView activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("About Us");
        // The built-in title is hidden, and the screen name shows in the toolbar's own TextView
        // instead; onResume fills that view each time the screen comes to the front.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back view behaves exactly like the device back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("About Us");
    }
}
