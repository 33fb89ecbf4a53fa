// Stand-in for the MoEngage SDK's PushManager (not the real SDK): a singleton that hands out the
// app's own com.moengage.push.gcm.PushHandlerImpl, keeps the registered PushMessageListener (a
// plain PushMessageListener until one is set), and keeps the push token it is given through
// ConfigurationProvider.
package com.moengage.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.moengage.config.ConfigurationProvider;
import com.moengage.push.gcm.PushHandlerImpl;

public class PushManager {

    /**
     * What the push handler does: registers for a push token and handles delivered messages.
     */
    public interface PushHandler {
        String registerForGCM(Context context);

        void handleGCMPayload(Context context, Intent intent);

        void handleGCMPayload(Context context, Bundle pushPayload);

        String registerForPushToken(Context context);

        void handlePushPayload(Context context, Bundle pushPayload);

        void handlePushPayload(Context context, Intent pushIntent);

        void deleteGCMToken(Context context);
    }

    private static PushManager instance;

    private final PushHandler pushHandler = new PushHandlerImpl();
    private PushMessageListener messageListener;

    private PushManager() {
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public PushHandler getPushHandler() {
        return pushHandler;
    }

    public synchronized void setMessageListener(PushMessageListener listener) {
        messageListener = listener;
    }

    public synchronized PushMessageListener getMessageListener() {
        if (messageListener == null) {
            messageListener = new PushMessageListener();
        }
        return messageListener;
    }

    public void refreshToken(Context context, String token) {
        if (!TextUtils.isEmpty(token)) {
            ConfigurationProvider.getInstance().setGCMToken(context, token);
        }
    }
}
