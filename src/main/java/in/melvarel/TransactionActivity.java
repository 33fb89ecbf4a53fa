/*
 * Runs an online payment in a WebView and reports the outcome to the calling activity through
 * setResult codes. onCreate posts the "postData" extra to the wallet endpoint when walletType is
 * "mobikwik", and to the "_payment" endpoint otherwise. myWebViewClient keeps redirects inside the
 * view and uses two flags so that only a page which finishes loading without a redirect in flight
 * is examined. That page's URL picks the result: 105 for a null URL, 106 for an invalid card or
 * retry, 101 on success (carrying CheckoutActivity.payu_txn_id) or 102 on failure. Backing out
 * asks for confirmation and returns 103 or 104.
 */
package in.melvarel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.http.util.EncodingUtils;

public class TransactionActivity extends AppCompatActivity {

     TextView activityName;
     User currentUser;
      Toolbar mToolbar;
    /**
     * Static, so other classes can read which wallet the current payment uses. onCreate resets it
     * to "none" first.
     */
    public static String walletType;
    private WebView webView;
    /**
     * loadingFinished and redirect are shared between the two callbacks of myWebViewClient to tell
     * final page loads from intermediate redirects.
     */
    boolean loadingFinished = true;
    boolean redirect = false;
    ProgressBar pb;
    private String postData;
    /**
     * Both gateway URLs are built from SplashActivity.gatewayUrl when the activity object is
     * created, so that value must already be set.
     */
    String payu_url = SplashActivity.gatewayUrl + "_payment";
    String mobikwik_url = SplashActivity.gatewayUrl + "wallet";
    long startTime;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);


        // Sets a flag on CheckoutActivity that its own code reads.
        CheckoutActivity.showPaymentFailedToast = true;
        walletType = "none";

        // The helper is closed right after the logged-in user is read.
        DBHelper db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        db.closeDB();

        startTime = System.currentTimeMillis();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setTitle(R.string.title_activity_online_payment);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        mToolbar.findViewById(R.id.activity_back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onBackPressed();
            }
        });

        pb= (ProgressBar) findViewById(R.id.progressBarWebView);
        pb.setVisibility(View.GONE);

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        if(extras != null) {
            postData = extras.getString("postData");
            try {
                // When the extra is missing, getString returns null, contains throws, and the
                // catch falls back to "none". The second check runs after the first, so a value
                // containing both names gets the Mobikwik title.
                walletType = extras.getString("walletType");
                if (walletType.contains("payumoney")){
                    getSupportActionBar().setTitle("PayUmoney");
                }
                if (walletType.contains("mobikwik")){
                    getSupportActionBar().setTitle("Mobikwik");
                }
            } catch (Exception e) {
                walletType = "none";
                e.printStackTrace();
            }
            // The spinner is shown only when extras arrived. It is hidden again once a final page
            // has loaded.
            pb.setVisibility(View.VISIBLE);
        }

        webView = (WebView)findViewById(R.id.webView_payu);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
            // sets the web view client to the web view we define below
        webView.setWebViewClient(new myWebViewClient());

        webView.getSettings().setDomStorageEnabled(true);

        // Only an exact, case-insensitive "mobikwik" uses the wallet endpoint. "none" or any other
        // value posts to the PayU endpoint.
        if (walletType.equalsIgnoreCase("mobikwik")){
            webView.postUrl(mobikwik_url, EncodingUtils.getBytes(postData, "BASE64"));
        }
        else {
            webView.postUrl(payu_url, EncodingUtils.getBytes(postData, "BASE64"));}

    }

    /**
     * Keeps every navigation inside this WebView and decides when the payment flow has reached a
     * final page.
     */
    public class myWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // A new navigation that starts before the previous page finished marks the previous
            // one as redirected.
            if(!loadingFinished) {
                redirect = true;
            }

            loadingFinished = false;
            view.loadUrl(url);

            // Returning true tells the WebView the load was handled here through loadUrl above.
            return true;

    }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // For example: page A redirects to B before A finishes. A's finish sees redirect and
            // only clears it at the else branch, and B's finish is then evaluated.
            if(!redirect){
                loadingFinished = true;
            }

            if(loadingFinished && !redirect){
                //HIDE LOADING IT HAS FINISHED
                pb.setVisibility(View.GONE);
                // A null URL on either side ends the activity with code 105.
                if(view.getUrl()==null || url == null){
                    Intent intent = new Intent();
                    intent.putExtra("MESSAGE","hello");
                    setResult(105, intent);
                    finish();
                }

                else if(view.getUrl().contains("invalid_card=1") || view.getUrl().contains("retry=1")){
                    // A URL containing "invalid_card=1" or "retry=1" ends with code 106. It is
                    // tested before the success and failure markers.
                    Intent intent = new Intent();
                    intent.putExtra("MESSAGE","hello");
                    setResult(106, intent);
                    finish();
                }

                else{
                    // Success returns code 101 with CheckoutActivity's PayU transaction id as the
                    // MESSAGE extra.
                    if (view.getUrl().contains("paymentSuccess") || url.contains("paymentSuccess")){

                        Intent intent = new Intent();
                        intent.putExtra("MESSAGE", CheckoutActivity.payu_txn_id);
                        setResult(101, intent);
                        finish();
                    }

                    // This is checked independently of the success test, on both the view URL and
                    // the callback URL.
                    if (view.getUrl().contains("paymentFailure") || url.contains("paymentFailure")){

                        Intent intent = new Intent();
                        intent.putExtra("MESSAGE","hello");
                        setResult(102, intent);
                        finish();
                    }
                }


            } else{
                // Consumes the redirect mark so the next page to finish can be evaluated.
                redirect = false;
            }

        }

    }
    @Override
    public void onBackPressed() {
            // Back never leaves the page directly; the user has to confirm through the dialog.
            showTransactionExitDialog();
    }
    @Override
    public void onStop(){
        // Dismisses ConnectionDetector's shared dialog when it is showing, before the activity
        // stops.
        if(ConnectionDetector.alertDialog!=null){
            if(ConnectionDetector.alertDialog.isShowing()){
                ConnectionDetector.dismissDialog();
            }
        }
        super.onStop();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    private void showTransactionExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to cancel this transaction?").setCancelable(false).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The cancel result code depends on CheckoutActivity's payment type: 103
                        // when it is 1, 104 for any other value.
                        if (CheckoutActivity.detect_payment_type == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("MESSAGE", "checkout");
                            setResult(103, intent);
                            finish();
                        }

                        else {
                            Intent intent = new Intent();
                            intent.putExtra("MESSAGE", "checkout");
                            setResult(104, intent);
                            finish();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closing the dialog leaves the payment page as it was.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the toolbar label is set again each time the activity returns
        // to the foreground.
        activityName =  (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Online Payment");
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
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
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
