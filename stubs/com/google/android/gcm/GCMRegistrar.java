// Stand-in for the GCM client library (Google's push service, which can't be had here): no
// network; register() makes a registration id itself and hands it to the app as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** A stand-in device always has the push service. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest declares no receiver for the push broadcasts of this package. */
	public static void checkManifest(Context context) {
		// Only checks for a receiver; the library also checks the permissions the manifest
		// declares.
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE);
		}
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, the kept id is not cleared when the app's version changes.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Makes and keeps a registration id, then broadcasts it to the app as the push service does. */
	public static void register(Context context, String... senderIds) {
		String regId = "stand-in-" + UUID.randomUUID();
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/** The stand-in holds no receiver or retry to release. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
