// Stand-in for the MoEngage SDK's PushMessageListener (not the real SDK): the base that receives
// delivered push messages. A MoEngage message ("push_from" = "moengage") is posted through
// NotificationManager when isNotificationRequired says so, built by onCreateNotification (by
// default: the "gcm_title" title, the "gcm_alert" text, the app icon, opening the app); any other
// message goes to onNonMoEngageMessageReceived, which by default does nothing.
package com.moengage.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.moengage.config.ConfigurationProvider;

public class PushMessageListener {

    private static final String CHANNEL_ID = "moe_default_channel";

    public void onMessagereceived(Context context, Bundle extras) {
        if (!MoEngageNotificationUtils.isFromMoEngagePlatform(extras)) {
            onNonMoEngageMessageReceived(context, extras);
            return;
        }
        if (!isNotificationRequired(context, extras)) {
            return;
        }
        NotificationCompat.Builder builder = onCreateNotification(context, extras,
                ConfigurationProvider.getInstance());
        if (builder != null) {
            postNotification(context, builder);
        }
    }

    public boolean isNotificationRequired(Context context, Bundle payload) {
        return true;
    }

    public NotificationCompat.Builder onCreateNotification(Context context, Bundle extras,
                                                           ConfigurationProvider configurationProvider) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(MoEngageNotificationUtils.getNotificationTitleIfAny(extras))
                .setContentText(extras.getString("gcm_alert"))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(extras);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    public void onNonMoEngageMessageReceived(Context context, Bundle extras) {
    }

    private static void postNotification(Context context, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }
}
