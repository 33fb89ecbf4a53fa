package in.melvarel;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Checkout screen (skeleton; the checkout issue completes it).
 */
public class CheckoutActivity extends AppCompatActivity {

    // Read by TransactionActivity, SavedCardAdapter and OrderFailureActivity.
    public static boolean showPaymentFailedToast = false;
    public static String payu_txn_id = "";
    // 0 = cash on delivery, 1 = online payment
    public static int detect_payment_type = 0;
    // Never null when OrderFailureActivity opens.
    public static String errorMessage = "";
    public static boolean refundedStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Checkout");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
