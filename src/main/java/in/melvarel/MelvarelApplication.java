package in.melvarel;

import android.app.Application;

import com.moengage.push.PushManager;
import com.parse.Parse;

/**
 * Starts with the app's process, before any screen or push message: registers the push listener
 * and starts Parse, once per process.
 */
public class MelvarelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.getInstance(this).setMessageListener(new CustomPushListener());
        SplashActivity.loadSettings(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("melvarel")
                .server(SplashActivity.serverApiUrl + "parse/")
                .build());
    }
}
