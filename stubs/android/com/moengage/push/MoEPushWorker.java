// Stand-in for the MoEngage SDK's MoEPushWorker (not the real SDK): the IntentService that
// PushHandlerImpl hands work to when it is called on the main thread. Off the main thread it
// stores a "registration_id" token through PushManager, or passes a GCM message Intent back to
// the push handler (which then calls the message listener), and releases the wake lock that
// WakefulBroadcastReceiver.startWakefulService took. Needs a <service> entry in the manifest.
package com.moengage.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MoEPushWorker extends IntentService {

    public MoEPushWorker() {
        super("MoEPushWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getAction() == null && intent.hasExtra("registration_id")) {
                PushManager.getInstance(this).refreshToken(this, intent.getStringExtra("registration_id"));
            } else {
                PushManager.getInstance(this).getPushHandler().handlePushPayload(this, intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
