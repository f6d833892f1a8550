/*
 * Holds process-wide static state that the screens and the push service share: the chat partner
 * id, the user's name and thumbnail, the last position and whether the chat screen is in front.
 * onCreate sets up MyVolley before any screen can send a request. These statics are lost when the
 * process ends.
 */
package me.obroto.map;

import android.app.Application;

import com.android.volley.examples.toolbox.MyVolley;
import com.google.android.gms.maps.model.LatLng;

public class BaseApplication extends Application {
	private static final String ADMIN_ID = "1";
	/**
	 * Starts empty, so isAdmin is false until a target id is set.
	 */
	private static String targetId = "";
	private static String name;
	private static String image_thumb;
	private static LatLng CURRENT_POS;
	private static boolean activityVisible;
	public static boolean isShared = false;
	public static String selectedDID = "";

	@Override
	public void onCreate() {
		super.onCreate();
		MyVolley.init(this);
	}

	public static String getTargetId() {
		return targetId;
	}

	public static void setTargetId(String targetId) {
		BaseApplication.targetId = targetId;
	}

	public static boolean isAdmin() {
		// True only when the target id is exactly "1". A null target id gives false.
		return ADMIN_ID.equals(targetId);
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		BaseApplication.name = name;
	}

	public static String getImage_thumb() {
		return image_thumb;
	}

	public static void setImage_thumb(String image_thumb) {
		BaseApplication.image_thumb = image_thumb;
	}

	public static LatLng getCURRENT_POS() {
		return CURRENT_POS;
	}

	public static void setCURRENT_POS(LatLng CURRENT_POS) {
		BaseApplication.CURRENT_POS = CURRENT_POS;
	}

	/**
	 * Set by activityResumed and activityPaused. GCMIntentService reads it to choose between
	 * updating the chat directly and posting a notification.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
