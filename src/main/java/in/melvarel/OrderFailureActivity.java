/*
 * Shows the screen for a checkout that did not complete. It reads the error text and the payment
 * flags from static fields of CheckoutActivity, not from the launching intent. onCreate records an
 * ORDER_FAILED event, sets static flags on AddressActivity and MainActivity, loads the logged-in
 * user and empties the shared Cart. It may also show a refund dialog. The toolbar back view, the
 * browse button and every menu item all go through onBackPressed. The remaining lifecycle
 * callbacks forward to the MoEHelper created at the start of onCreate, so it must be set before
 * any of them run.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

public class OrderFailureActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private MoEHelper mHelper;
    User currentUser;
    TextView errorReasonTv;
    String errorMessage;
    TextView activityName;
    long startTime;
    private TextView browseDishesButton ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new MoEHelper(this);

        PayloadBuilder builder = new PayloadBuilder();
        try {
            // Any exception while adding the attribute is only printed, and the event below is
            // still tracked, possibly without the reason.
            builder.putAttrString("reason", CheckoutActivity.errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MoEHelper.getInstance(OrderFailureActivity.this).trackEvent("ORDER_FAILED", builder.build());


        setContentView(R.layout.activity_order_failure);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        AddressActivity.addressCheckout = true;
        MainActivity.shouldRefreshList = true;
        DBHelper db = new DBHelper(getApplicationContext());
        currentUser = db.getCurrentLoggedInUser();
        // The database is closed as soon as the one user lookup is done, so this activity holds no
        // open handle.
        db.closeDB();
        errorMessage = CheckoutActivity.errorMessage;
        Log.d("em", errorMessage);
        errorReasonTv = (TextView) findViewById(R.id.apology_text_reason);

        startTime = System.currentTimeMillis();

        setSupportActionBar(mToolbar);

        getSupportActionBar().setTitle(R.string.order_failure_title);
        // The action-bar title is set and then hidden; the visible heading is the toolbar TextView
        // that onResume fills.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View backButton = mToolbar.findViewById(R.id.activity_back_toolbar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        errorReasonTv.setText(errorMessage);

        browseDishesButton = (TextView) findViewById(R.id.browse_dishes_button);
        // The cart is emptied on every failure, whether or not a refund is shown, so returning to
        // browse starts with no items.
        Cart.getInstance().clearCart();

        // The dialog appears only when both parts hold. A payment type of 0 never shows it. A
        // nonzero type such as 2 shows it only if refundedStatus is also true.
        if (!(CheckoutActivity.detect_payment_type == 0) && CheckoutActivity.refundedStatus) {
            OrderFailureActivity.this.showCreditReversedIntoWalletDialog(
                    OrderFailureActivity.this,
                    "Amount Refunded",
                    "We failed to confirm this order. While we look into it, we have credited the order amount in your Bite Club wallet.\nYou can use it and try placing an order again.\nSorry for this inconvenience!",
                    true
            );
        }

        browseDishesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * It is static and takes any Context that can host a dialog. The dialog cannot be closed by
     * back or an outside touch, so the OK button is the only way to dismiss it.
     */
    public static void showCreditReversedIntoWalletDialog(Context context, String title, String message, Boolean status) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);

        alertDialog.setMessage(message);

        alertDialog.setCancelable(false);

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item, including the home arrow, leaves the screen the same way.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result code must be set before finish so that the caller's onActivityResult receives
        // 107.
        setResult(107);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        mHelper.onStop(this);
        // ConnectionDetector's dialog is shared and static, so it is dismissed here to keep it
        // from staying attached to a screen that is no longer visible.
        if ((ConnectionDetector.alertDialog != null && ConnectionDetector.alertDialog.isShowing()))
            ConnectionDetector.dismissDialog();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHelper.onResume(this);

        // The toolbar heading is set again on every resume, not only once in onCreate.
        activityName = (TextView) mToolbar.findViewById(R.id.activity_name_toolbar);
        activityName.setText("Order Failed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHelper.onNewIntent(this, intent);
    }


}
