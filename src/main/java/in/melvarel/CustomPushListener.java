package in.melvarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEngageNotificationUtils;
import com.moengage.push.PushMessageListener;

/*
 A notification is controlled by two hooks

 1. isNotificationRequired - Returns true if the notification should be displayed
 2. onCreateNotification - Creates the notification which needs to be displayed
 */

public class CustomPushListener extends PushMessageListener {

    private static final String EXTRA_MY_NOTIFICATION = "ex_self_notify";
    private static final String EXTRA_CUSTOM_PAYLOAD = "ex_self_silent_update";

    @Override
    public boolean isNotificationRequired(Context context, Bundle payload) {
        boolean canShow = super.isNotificationRequired(context, payload);
        Log.d("PUSH_LISTENER", "isNotificationRequired");

        if (payload.containsKey(EXTRA_CUSTOM_PAYLOAD)) {
            // silent update payloads are never shown
            canShow = false;
        }
        return canShow;
    }

    @Override
    public NotificationCompat.Builder onCreateNotification(Context context, Bundle extras, ConfigurationProvider configurationProvider) {
        Log.d("PUSH_LISTENER", "onCreateNotification");
        NotificationCompat.Builder builder = null;
        // Payloads with the self notify key skip the library's builder entirely. Its presence
        // alone, not its value, picks this branch.
        if (extras.containsKey(EXTRA_MY_NOTIFICATION)) {
            //custom payload: our own builder with the payload's title and text
            builder = new NotificationCompat.Builder(context, MelvarelApplication.NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_action_logo)
                    .setContentTitle(MoEngageNotificationUtils.getNotificationTitleIfAny(extras))
                    .setContentText(extras.getString("gcm_alert"));

        } else {
            //Let the MoEngage library build the notification.
            builder = super.onCreateNotification(context, extras, configurationProvider);
        }
        return builder;
    }

    @Override
    public void onNonMoEngageMessageReceived(Context context, Bundle extras) {
        // Messages from other senders are passed to the library unchanged and only logged here.
        super.onNonMoEngageMessageReceived(context, extras);
        Log.d("PUSH_LISTENER", "onNonMoEngageMessageReceived");
    }
}
