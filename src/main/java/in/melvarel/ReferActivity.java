/*
 * Shows the current user's referral code and reward amounts, and lets the user share an invite
 * text through several apps. onCreate reads the logged-in user's id and queues a wallet request on
 * the shared Volley queue. When the JSON reply arrives, its handler fills the code and message
 * views and only then attaches click listeners to the share rows, so the rows do nothing before a
 * reply. Each share listener builds the invite from the template fields, with the amount and the
 * on-screen code filled in, and hands it to a target app through an Intent, the share dialog or
 * the clipboard.
 */
package in.melvarel;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferActivity extends AppCompatActivity {
    /** Request code for starting Send to Messenger Dialog, value can be any integer.*/
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;
    /** Intent extra key for opening Messenger with a specific app id.*/
    private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    /** Intent extra key for opening Messenger with a specific protocol version.*/
    private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    private static final int PROTOCOL_VERSION = 20150314;
    private static final String YOUR_APP_ID = "[YOUR_FACEBOOK_APP_ID]";

    /**
     * Filled from the wallet reply; until it arrives they hold null and zero.
     */
    String rCode;
    int creditLeft;
    int creditDefaultForReferrer;
    int creditDefaultForReferred;

    LinearLayout whatsappRefer;
    LinearLayout twitterRefer;
    LinearLayout facebookRefer;
    LinearLayout messengerRefer;
    LinearLayout emailRefer;
    LinearLayout messageRefer;
    LinearLayout hangoutsRefer;
    LinearLayout clipboardRefer;

    TextView referCodeText;

    TextView referMessageText1;
    TextView referMessageText2;

    /**
     * Base endpoint; onCreate appends the userId and totalCredits query parameters to it.
     */
    String walletApiUrl = SplashActivity.serverApiUrl + "wallet";
    // "MYREFCODE" is a placeholder that gets replaced by the user's own referral code when sharing
    String textToShare_Others =
            "Use my Bite Club referral code MYREFCODE while signing up, and get Rs. XXX off on your first delicious chef-prepared meal. Redeem it at ";
    /**
     * Shorter template for the tweet intent; it carries the same XXX and MYREFCODE markers, but
     * the link is sent as a separate url parameter instead of being appended.
     */
    String textToShare_Twitter =
            "I LOVE @sample_handle. Get Rs. XXX off on your first meal from Bite Club. Use my referral code MYREFCODE on signup, at ";
    /**
     * Appended to every non-tweet message, and used as the link for the share dialog and the tweet
     * url parameter.
     */
    String urlToShare = "http://snackhub.example/app";

    private Toolbar mToolbar;
    TextView activityName;

    /**
     * Built with this activity in onCreate and reused on every tap of the Facebook row.
     */
    ShareDialog shareDialog;
    CallbackManager callbackManager;

    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        startTime = System.currentTimeMillis();

        setSupportActionBar(mToolbar);
        // The stock title is set and then hidden; the visible heading is the custom TextView in
        // the toolbar, which onResume fills.
        getSupportActionBar().setTitle(R.string.refer_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar's own back control goes through onBackPressed, so it also sets the result
        // code.
        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        referCodeText = (TextView) findViewById(R.id.referCode);
        referMessageText1 = (TextView) findViewById(R.id.referTextLine1);
        referMessageText2 = (TextView) findViewById(R.id.referTextLine2);
        whatsappRefer = (LinearLayout) findViewById(R.id.whatsappRefer);
        messengerRefer = (LinearLayout) findViewById(R.id.messengerRefer);
        emailRefer = (LinearLayout) findViewById(R.id.emailRefer);
        messageRefer = (LinearLayout) findViewById(R.id.messageRefer);
        hangoutsRefer = (LinearLayout) findViewById(R.id.hangoutsRefer);
        clipboardRefer = (LinearLayout) findViewById(R.id.clipRefer);
        twitterRefer = (LinearLayout) findViewById(R.id.twitterRefer);
        facebookRefer = (LinearLayout) findViewById(R.id.fbRefer);

        // The SDK is initialised before the CallbackManager and ShareDialog on the next lines are
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        DBHelper dbHelper = new DBHelper(getApplicationContext());
        // Expects a logged-in user row to exist; its object id is the key for the wallet query.
        String userObjectId = dbHelper.getCurrentLoggedInUser().getObjectId();

        VolleySingleton volleyInstance =
                VolleySingleton.getInstance(getApplicationContext(), this);
        // Example: user id abc gives serverApiUrl + "wallet?userId=abc&totalCredits=yes".
        volleyInstance.addToRequestQueue (
                getReferralInformationJsonObjectRequest (
                        walletApiUrl+"?userId=" + userObjectId + "&totalCredits=yes"
                )
        );
    }

    /**
     * Builds a GET request (the body is null). The success listener reads four fields; a missing
     * or wrongly typed key throws JSONException, which is only printed, so the share rows get no
     * listeners. The error listener only logs. After a failure the screen keeps its layout
     * defaults and sharing stays inactive.
     */
    private JsonObjectRequest getReferralInformationJsonObjectRequest (String walletApiUrl) {
        return new JsonObjectRequest(walletApiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    rCode = jsonObject.getString("referralCode");
                    creditLeft = jsonObject.getInt("totalCredits");
                    creditDefaultForReferrer = jsonObject.getInt("rewardAmountForReferringUser");
                    creditDefaultForReferred = jsonObject.getInt("rewardAmountForReferredUser");
                    Log.d("rcode", jsonObject.toString());
                    // View updates are posted to the UI thread. Example: amounts 50 and 100 give
                    // the lines "They get Rs. 50." and "you get Rs. 100.".
                    ReferActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            referCodeText.setText(rCode);
                            referMessageText1.setText("Invite a friend to MelvaRel. They get Rs. " + Integer.toString(creditDefaultForReferred) + ".");
                            referMessageText2.setText("Once they order and we deliver, you get Rs. " + Integer.toString(creditDefaultForReferrer) + ".");
                        }
                    });
                    // Passes the referred-user amount, which is the figure put into the invite
                    // templates; the referrer amount appears only on screen.
                    allowSharingOptionsWhenRequestComplete(creditDefaultForReferred);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("textError", volleyError.toString());

            }
        });
    }

    /**
     * URLEncoder uses form encoding: a space becomes "+" and "@" becomes "%40", so the tweet text
     * stays one query value. Every Java platform must support UTF-8, so the catch branch is not
     * expected to run; it rethrows unchecked so callers need no try block.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.wtf("Share", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }


    /**
     * Asks PackageManager for activities that handle the intent and also accept CATEGORY_DEFAULT,
     * which startActivity needs. An empty list means startActivity would throw
     * ActivityNotFoundException, so callers show a toast instead.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
            return true;
        return false;
    }

    /**
     * Runs once per successful reply. replaceAll overwrites the template fields, so the XXX
     * markers are gone after the first call, and a later call keeps the first amount. Example:
     * amount 100 turns "get Rs. XXX off" into "get Rs. 100 off". MYREFCODE stays in the fields and
     * is swapped at tap time from referCodeText, so the text carries whatever code is currently
     * shown.
     */
    public void allowSharingOptionsWhenRequestComplete(int creditDefaultForReferred) {
        textToShare_Others = textToShare_Others.replaceAll("XXX", Integer.toString(creditDefaultForReferred));
        textToShare_Twitter = textToShare_Twitter.replaceAll("XXX", Integer.toString(creditDefaultForReferred));

        whatsappRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The template plus the link, then the code swap. Example: code AB12 yields
                // "...referral code AB12 while signing up..." ending with "Redeem it at " and the
                // link.
                sendIntent.putExtra(Intent.EXTRA_TEXT, (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                sendIntent.setType("text/plain");
                // Limiting the intent to one package makes it fail to resolve when that app is
                // absent, which isAvailable detects.
                sendIntent.setPackage("com.whatsapp");
                if (isAvailable(ReferActivity.this, sendIntent)) {
                    startActivity(sendIntent);
                } else {
                    Toast.makeText(ReferActivity.this, "App not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        facebookRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the dialog cannot show link content, the tap does nothing and no message
                // appears.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle("Bite Club")
                            .setContentDescription(
                                   (textToShare_Others + urlToShare)
                                          .replaceAll("MYREFCODE", referCodeText.getText().toString()))
                            .setContentUrl(Uri.parse(urlToShare))
                            .build();

                    shareDialog.show(linkContent);
                }
            }
        });


        messengerRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.facebook.orca");
                // Here a missing app is detected by catching ActivityNotFoundException from
                // startActivity, not by querying first.
                try {
                    startActivity(sendIntent);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ReferActivity.this, "Messenger not found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        twitterRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tweet text and the link are encoded separately and become the text and url
                // query parameters of the web intent address.
                String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                        urlEncode(textToShare_Twitter.replaceAll("MYREFCODE", referCodeText.getText().toString())), urlEncode(urlToShare));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

                // Narrow down to official Twitter app, if available:
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                // Any package whose lowercased name starts with com.twitter claims the intent. If
                // several match, the last one in the list wins. If none match, the intent stays
                // open, so a browser or chooser handles it.
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        intent.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(intent);
            }
        });

        emailRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mailto with an empty address limits ACTION_SENDTO to email apps and leaves the
                // recipient blank; the chooser lets the user pick one.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Refer and Earn @MelvaRel !");
                emailIntent.putExtra(Intent.EXTRA_TEXT, (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        messageRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // This MIME type plus the sms_body extra asks a messaging app to open a new
                // message filled with the text.
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("sms_body",
                        (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                if (isAvailable(ReferActivity.this, smsIntent)) {
                    startActivity(smsIntent);
                } else {
                    Toast.makeText(ReferActivity.this, "App not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        clipboardRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                // Replaces whatever was on the system clipboard.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ReferActivity.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        hangoutsRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, (textToShare_Others + urlToShare)
                        .replaceAll("MYREFCODE", referCodeText.getText().toString()));
                sendIntent.setPackage("com.google.android.talk");

                // Same guard as the WhatsApp row: a toast instead of a crash when the package is
                // absent.
                if (isAvailable(ReferActivity.this, sendIntent)) {
                    startActivity(sendIntent);
                } else {
                    Toast.makeText(ReferActivity.this, "App not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refer, menu);
        final LinearLayout actionView = (LinearLayout) menu.findItem(R.id.action_faq).getActionView();
        final Menu m = menu;
        final MenuItem item = menu.findItem(R.id.action_faq);

        // The FAQ item uses a custom action view, which takes the tap itself; this listener
        // forwards it through performIdentifierAction so it reaches onOptionsItemSelected.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(item.getItemId(), 0);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_faq:
                openReferralPolicyInWebView();
                return true;
        }

        // Any item other than the FAQ, including the toolbar home button, falls through to
        // onBackPressed before the default handling runs.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void openReferralPolicyInWebView() {
        // Starts FAQActivity with no extras; this screen stays on the back stack.
        Intent i = new Intent(this, FAQActivity.class);
        this.startActivity(i);
    }


    @Override
    public void onBackPressed() {
        // Result code 5 goes back to the caller on every back exit, whether from the hardware key,
        // the toolbar control or a menu item.
        setResult(5);
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // The dialog is a static field shared across screens, so it is checked for null and for
        // showing before it is dismissed.
        if (ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing())
            ConnectionDetector.dismissDialog();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar's name view is looked up and set on every resume, not only on the first.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Refer and Earn");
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
