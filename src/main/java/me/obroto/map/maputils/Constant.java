/*
 * Holds the request, result, gallery and preference codes and keys shared across the app. The int
 * codes are grouped by hundreds: 1xx for activity results and gallery, 2xx for login and
 * registration, 3xx for location and drivers, 4xx for logout, 5xx for profile, 7xx for seats and
 * 8xx for chat.
 */
package me.obroto.map.maputils;

public class Constant {

	// Activity result
	
	public static final int REGISTRATION_CANCEL = 101;
	public static final int REGISTRATION_SUCCESS = 102;

	// Request
	
	public static final int LOGIN_USER_CODE = 201;
	public static final int LOGIN_DRIVER_CODE = 202;
	public static final int REGISTER_USER_CODE = 203;
	public static final int REGISTER_DRIVER_CODE = 204;
	public static final int FORGOT_PWD_CODE = 205;
	
	public static final int LOGOUT_CODE = 401;
	
	/**
	 * Every int in this class is distinct, so any mix of them can be told apart in one switch or
	 * comparison.
	 */
	public static final int UPDATE_LOCATION_CODE = 301;
	public static final int DRIVER_LIST_CODE = 302;
	public static final int DRIVER_CANCEL = 303;
	
	public static final int GET_PROFILE_CODE = 501;
	public static final int UPDATE_PROFILE_CODE = 502;
	
	public static final int UPDATE_SHARE_SEAT_CODE = 701;
	
	public static final int SEND_MSG_CODE = 801;
	public static final int UPDATE_CHAT_HISTORY = 802;
	
	// Gallery
	public static final int REQUEST_CAMERA = 151;
    public static final int SELECT_FILE = 152;
	
    // Register or Login
    public static final String IS_USER = "is_user";
	
	// Shared preferences
	public static final String USER_ID_PREF = "user_id_pref";
	/**
	 * These preference keys differ from the USER_ID and DRIVER_ID message keys below.
	 */
	public static final String DRIVER_ID_PREF = "driver_id_pref";
	public static final String GCM_ID = "gcm_id";
	
	public static final String LAST_LOGGED_IN = "last_logged_in";
	
	// Google GCM
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// GCM and Socket
	public static final String USER_ID = "user_id";
	public static final String DRIVER_ID = "driver_id";
	
}
