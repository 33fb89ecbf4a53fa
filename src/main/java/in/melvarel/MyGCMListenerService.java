/*
 * Receives GCM push messages and hands payloads recognised as coming from MoEngage to MoEngage's
 * push handler. Every message is logged, and a null bundle or any other payload is not processed
 * further.
 */
package in.melvarel;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.moengage.push.MoEngageNotificationUtils;
import com.moengage.push.PushManager;

/**
 * Custom implementation of {@link GcmListenerService} for listening to push notification messages
 */
public class MyGCMListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d("PushDebug", "onMessageReceived");

        if(data!=null && MoEngageNotificationUtils.isFromMoEngagePlatform(data)){
            PushManager.getInstance(getApplicationContext()).getPushHandler().handlePushPayload(getApplicationContext(), data);
        }
    }
}
