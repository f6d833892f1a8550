/*
 * Receives GCM registration changes and pushes. It stores the registration id in preferences and
 * routes each push by its message type. A ride request goes to the live map fragment or becomes a
 * notification that opens the map. A cancel removes the user from the map. Anything else is a chat
 * message: it first sets BaseApplication's target id, then goes to the visible chat screen or
 * becomes a notification. Both notifications share id 0.
 */
package me.obroto.map;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import me.obroto.map.activities.ChatActivity;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.fragments.FragmentCarMap;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.ServiceURL;
import me.obroto.map.maputils.Utils;

/**
 * Takes the push registration and the pushes to the screens: a ride request to the map, a cancel
 * to the map, a chat message to the chat; notification 0 when the screen is not in front.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final int NOTIFICATION_ID = 0;

	public GCMIntentService() {
		// The sender id is handed to the base class, which uses it to register with GCM.
		super(Constant.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Kept in preferences so other code can read it later through Utils.
		new Utils(context).setValue(Constant.GCM_ID, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Cleared to the empty string, not removed, so getStringValue then returns "".
		new Utils(context).setValue(Constant.GCM_ID, "");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCM", "> " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String type = extras.getString(ServiceURL.MSG_TYPE);
		// Null when the map fragment does not exist, so each branch checks it before use.
		FragmentCarMap carMap = FragmentCarMap.getInstance();
		if (ServiceURL.CONTACT_DRIVER.equals(type)) {
			// The fragment must both exist and be visible. Otherwise the request becomes a
			// notification that carries the whole push under the "bundle" extra.
			if (carMap != null && FragmentCarMap.isVisible) {
				carMap.updateUserLocation(extras);
			} else {
				Intent open = new Intent(context, CustomZoomAnimation.class);
				open.putExtra("bundle", extras);
				notify(context, open, extras.getString(ServiceURL.FIRSTNAME), extras.getString(ServiceURL.MESSAGE));
			}
		} else if (ServiceURL.CANCEL_DRIVER.equals(type)) {
			// A cancel with no map fragment is dropped and shows no notification.
			if (carMap != null) {
				carMap.removeUser();
			}
		} else {
			// The chat partner id comes from AID for an admin push, from DID on a user's device
			// and from UID otherwise.
			if (ServiceURL.ADMIN_SEND.equals(type)) {
				BaseApplication.setTargetId(extras.getString(ServiceURL.AID));
			} else if (new Utils(context).getBooleanValue(Constant.IS_USER)) {
				BaseApplication.setTargetId(extras.getString(ServiceURL.DID));
			} else {
				BaseApplication.setTargetId(extras.getString(ServiceURL.UID));
			}
			if (BaseApplication.isActivityVisible()) {
				// Relies on ChatActivity.getInstance() being set whenever the visible flag is
				// true.
				ChatActivity.getInstance().updateChat(extras);
			} else {
				Intent open = new Intent(context, ChatActivity.class);
				open.putExtras(extras);
				notify(context, open, extras.getString(ServiceURL.NAME), extras.getString(ServiceURL.MESSAGE));
			}
		}
	}

	private void notify(Context context, Intent open, String from, String message) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with the newest push.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.message_from_) + from).setContentText(message)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one, so only the latest
		// message shows.
		manager.notify(NOTIFICATION_ID, notification);
	}
}
