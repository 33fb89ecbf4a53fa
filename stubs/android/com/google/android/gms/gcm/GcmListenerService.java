// Stand-in for Google Play services' GcmListenerService (not the real SDK): a Service that takes
// a delivered GCM Intent (action com.google.android.c2dm.intent.RECEIVE), and on a worker thread,
// never the main one, calls onMessageReceived with its "from" extra and the remaining extras;
// it stops itself when the last delivered Intent is done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                        String messageType = intent.getStringExtra("message_type");
                        if (messageType == null || GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                            String from = data.getString("from");
                            data.remove("from");
                            data.remove("message_type");
                            onMessageReceived(from, data);
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
