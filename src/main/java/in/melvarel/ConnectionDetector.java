package in.melvarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection and, when it has none, tells the user with a
 * dialog. Only one such dialog is kept, in alertDialog, so screens can dismiss it when they stop.
 */
public class ConnectionDetector {

    public static AlertDialog alertDialog;

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    /**
     * True when a network is connected. When none is, shows the "no connection" dialog (if the
     * context is a live activity) and returns false. Retry checks again.
     */
    public boolean checkInternetConnection() {
        if (isConnected()) {
            return true;
        }
        showNoConnectionDialog();
        return false;
    }

    public static void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void showNoConnectionDialog() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                        checkInternetConnection();
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }
}
