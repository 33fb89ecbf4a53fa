package in.melvarel;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.moengage.push.PushManager;
import com.parse.Parse;

/**
 * Starts with the app's process, before any screen or push message: registers the push listener,
 * makes the channel that the app's own notifications are posted on (Android 8 and later post none
 * without one) and starts Parse, once per process.
 */
public class MelvarelApplication extends Application {

    static final String NOTIFICATION_CHANNEL = "melvarel";

    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.getInstance(this).setMessageListener(new CustomPushListener());
        SplashActivity.loadSettings(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("melvarel")
                .server(SplashActivity.serverApiUrl + "parse/")
                .build());
    }
}
