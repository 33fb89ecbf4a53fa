/*
 * Shows the Contact Us screen: a toolbar with a back control and a title set in onResume, the
 * hub's phone number formatted with dashes, and rows that open an email chooser, the phone dialer,
 * or LargeOrdersActivity. The phone and email text views are both displayed and read back when
 * tapped, so what onCreate puts in them decides the number dialed and the address mailed.
 */
package in.melvarel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SupportActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    LinearLayout contactEmail, contactPhone;
    TextView contactEmailText, contactPhoneText;
    TextView activityName;
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // initializing toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        startTime = System.currentTimeMillis();

        // setting toolbar as your activity's action bar
        setSupportActionBar(mToolbar);
        // The action bar title is set but hidden; the visible title is the custom toolbar TextView
        // that onResume fills in.
        getSupportActionBar().setTitle(R.string.support_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar's own back view just triggers the normal back behaviour.
        mToolbar.findViewById(R.id.activity_back_toolbar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // references
        contactEmail = (LinearLayout) findViewById(R.id.contact_email);
        contactPhone = (LinearLayout) findViewById(R.id.contact_phone);
        contactEmailText = (TextView) findViewById(R.id.contact_email_text);
        contactPhoneText = (TextView) findViewById(R.id.contact_phone_text);

        // setting values
        try {
                // Looks up the number by the current hub id in UserLocationActivity2's shared map;
                // if the lookup gives null, the layout's default text stays.
                if (UserLocationActivity2.hubContactNumber.get(SplashActivity.hubId) != null){
                    // Splits after the third and sixth characters, so 1234567890 becomes
                    // 123-456-7890; a number shorter than six characters throws here.
                    String part1 = UserLocationActivity2.hubContactNumber.get(SplashActivity.hubId).substring(0, 3);
                    String part2 = UserLocationActivity2.hubContactNumber.get(SplashActivity.hubId).substring(3, 6);
                    String part3 = UserLocationActivity2.hubContactNumber.get(SplashActivity.hubId).substring(6, UserLocationActivity2.hubContactNumber.get(SplashActivity.hubId).length());
                    contactPhoneText.setText(part1 + "-" + part2 + "-" + part3);
                }
            }
            catch (Exception e){
                // Any exception, such as a null map or a number that is too short, puts this fixed
                // fallback number in the view.
                contactPhoneText.setText("555-010-0199");
            }


        contactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recipient is taken from the displayed email text at tap time, and the
                // chooser lets the user pick the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactEmailText.getText().toString(), null));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        contactPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. The URI is tel:+91, a separator character, then the
                        // displayed number with dashes turned into spaces, so 123-456-7890 becomes
                        // 123 456 7890.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:+91" + "\u2015" + contactPhoneText.getText().toString().replaceAll("-", " ")));
                        startActivity(callIntent);
                    }
                });

        findViewById(R.id.contact_large_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SupportActivity.this, LargeOrdersActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Dismisses ConnectionDetector's shared dialog if it is showing, before the activity
        // stops.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()) {
            ConnectionDetector.dismissDialog();
        }
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Looks up the toolbar title view again on each resume and sets it to Contact Us.
        activityName = (TextView)
                mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Contact Us");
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

}
