/*
 * Shows the FAQ layout under a toolbar whose back view returns to the previous screen and whose
 * text view shows the title, which is set again each time the screen resumes.
 */
package in.melvarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Referral policy and FAQ, opened from the Refer and Earn screen's FAQ item: plain text.
 */
public class FAQActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    TextView activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("FAQ");
        // The action bar's own title is hidden, so the title set just above never shows; the
        // visible name comes from the toolbar's text view in onResume.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the toolbar leaves the screen the same way as the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always runs after onCreate, so mToolbar is already set here.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("FAQ");
    }
}
