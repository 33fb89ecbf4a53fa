package com.moengage.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEPushWorker;
import com.moengage.push.PushManager;

/**
 * Default Implementation of {@link PushManager.PushHandler}
 * Developers can call the functions of this class in their GCM receiver
 * to register for GCM or handle the push notification through MoEngage
 */
public class PushHandlerImpl implements PushManager.PushHandler {

	/**
	 * Read once when the class loads, so every log call in this class follows the debug setting as
	 * it was at that moment.
	 */
	private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();

	/**
	 * Call this method to register for Push notifications.
	 * @param context The context to use
	 * @return The RegId from the legacy GCM registration, null otherwise
	 */
	@Override
	public String registerForGCM(Context context) {
		return registerForPushToken(context);		
	}	

	/**
	 * Call this method to pass the GCM {@link Intent} to MoEngage Sdk for further handling
	 * @param context The context to use
	 * @param intent The GCM Intent
	 */
	@Override
	public void handleGCMPayload(Context context, Intent intent) {
		handlePushPayload(context, intent);
	}
	
	/**
	 * Call this method to pass a bundle received from GCM Payload data to MoEngage Sdk
	 * @param context The context to use
	 * @param pushPayload The push payload bundle
	 */
	@Override
	public void handleGCMPayload(Context context, Bundle pushPayload) {
		handlePushPayload(context, pushPayload);
	}

	@Override
	public String registerForPushToken(Context context) {
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		if (MoEHelperUtils.canUseInstanceID()) {
			if (DEBUG)
				Log.d(MoEHelper.TAG,
						"PushHandlerImpl : registerForGCM will use instance ID");
			// Use the new InstanceID APIs to register for GCM Token
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				String token = instanceID.getToken(
						provider.getSenderIdIfAny(context),
						GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
				// A null or empty token is not forwarded, so the stored token stays as it was.
				if (!TextUtils.isEmpty(token)) {
					// Send token to MoEngage to complete of GCM Registration
					PushManager.getInstance(context).refreshToken(context,
							token);
				}
			} catch (Exception e) {
				// A failure is not thrown to the caller. A device registration call is scheduled
				// instead.
				MoEController.scheduleDeviceRegistrationCall(context);
				if (DEBUG)
					Log.e(MoEHelper.TAG, "PushHandlerImpl : registerForGCM ", e);
			}
		} else {
			// Use the old approach to register for GCM Token
			if (DEBUG)
				Log.d(MoEHelper.TAG,
						"PushHandlerImpl : registerForGCM is not using instance ID");
			try {
				String senderID = provider.getSenderIdIfAny(context);
				// With no sender ID configured, the legacy path returns null without scheduling a
				// registration call.
				if (TextUtils.isEmpty(senderID)) {
					return null;
				}
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context);
				String regId = gcm.register(senderID);
				// Send token to MoEngage to complete of GCM Registration
				PushManager.getInstance(context)
						.refreshToken(context, regId);
				return regId;
			} catch (Exception e) {
				MoEController.scheduleDeviceRegistrationCall(context);
				if (DEBUG)
					Log.e(MoEHelper.TAG, "PushHandlerImpl:registerForGCM ", e);
			}

		}
		// Reached by the InstanceID path even on success, and by either path after an exception.
		return null;
	}	

	@Override
	public void handlePushPayload(Context context, Bundle pushPayload) {
		// Only pass a non null payload to the message listener, and only when
		// not running on the main thread.
		if (null != pushPayload
				&& Looper.myLooper() != Looper.getMainLooper()) {
			PushManager
					.getInstance(context)
					.getMessageListener()
					.onMessagereceived(context, pushPayload);
		}
	}

	@Override
	public void handlePushPayload(Context context, Intent pushIntent) {
		if (null == pushIntent) {
			return;
		}

		String action = pushIntent.getAction();
		// Legacy registration broadcasts carry the new ID in the "registration_id" extra. The same
		// key is copied onto the service intent.
		if ("com.google.android.c2dm.intent.REGISTRATION"
				.equals(action)) {
			String newRegId = pushIntent
					.getStringExtra("registration_id");
			// On the main thread hand the token over to the worker service,
			// otherwise refresh it directly.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// On the main thread the ID goes to MoEPushWorker, so token refresh, like the
				// listener call, only runs here off the main thread.
				Intent refreshTokenServiceIntent = new Intent(context,
						MoEPushWorker.class);
				refreshTokenServiceIntent
						.putExtra(
								"registration_id",
								newRegId);
				context.startService(refreshTokenServiceIntent);
			} else {
				// Send token to MoEngage to complete of GCM Registration
				PushManager.getInstance(context)
						.refreshToken(context, newRegId);
			}
		} else {
			// Get the message extras and the message type
			Bundle extras = pushIntent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			// Other GCM message types, and messages with null or empty extras, are ignored.
			String messageType = gcm.getMessageType(pushIntent);

			// Only handle messages of type gcm that carry some data.
			if (extras != null && !extras.isEmpty()
					&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
							.equals(messageType)) {
				// On the main thread hand the intent over to the worker
				// service, otherwise pass the extras to the message listener.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// The original intent is redirected with its extras to MoEPushWorker in this
					// package. startWakefulService keeps a wake lock held while the service
					// starts.
					ComponentName comp = new ComponentName(
							context.getPackageName(),
							MoEPushWorker.class.getName());
					pushIntent.setComponent(comp);
					WakefulBroadcastReceiver.startWakefulService(context,
							pushIntent.setComponent(comp));
				} else {
					PushManager
							.getInstance(context)
							.getMessageListener()
							.onMessagereceived(context, extras);
				}
			}
		}
	}

	@Override
	public void deleteGCMToken(Context context) {
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		if (MoEHelperUtils.canUseInstanceID()) {
			if (DEBUG)
				Log.d(MoEHelper.TAG,
						"PushHandlerImpl : delete token will use instance ID");
			// Use the new InstanceID APIs to perform a delete token operation
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				instanceID.deleteToken(provider.getSenderIdIfAny(context),
						GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			} catch (Exception e) {
				if (DEBUG)
					Log.e(MoEHelper.TAG,
							"PushHandlerImpl : delete GCM Token ", e);
			}

		} else {
			// Use the old approach to delete a token
			if (DEBUG)
				Log.d(MoEHelper.TAG,
						"PushHandlerImpl : delete token is not using instance ID");
			try {
				String senderID = provider.getSenderIdIfAny(context);
				if (TextUtils.isEmpty(senderID)) {
				}

				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context);
				// The legacy unregister takes no sender ID, so it runs whether or not one is
				// configured.
				gcm.unregister();
			} catch (Exception e) {
				if (DEBUG)
					Log.e(MoEHelper.TAG,
							"PushHandlerImpl:unregister() for GCM ", e);
			}
		}

		// Clear the stored GCM token
		provider.setGCMToken(context, null);
	}

}
