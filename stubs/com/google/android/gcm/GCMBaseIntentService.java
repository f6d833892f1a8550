// Stand-in for the GCM client library's service base (Google's push service can't be had here):
// hands registration and message intents to the app's subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				// The library retries a SERVICE_NOT_AVAILABLE error and reports it to
				// onRecoverableError; this stub passes every error to onError.
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			// The library sends deleted-messages notices to onDeletedMessages; this stub passes
			// them to onMessage.
			onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
