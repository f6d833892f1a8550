/*
 * Builds GET request URLs for a web service. The string constants name the endpoint, the method
 * values and the parameter keys. A caller puts METHOD and field keys with their values into a
 * Bundle, then passes mainURL and that Bundle to encodeUrl, which appends the query string built
 * by encodeGETUrl. No state is kept beyond the constants.
 */
package me.obroto.map.maputils;

import android.os.Bundle;

import java.net.URLEncoder;

public class ServiceURL {
	private static final String mainDomain = "http://www.service-host.example/";
	/**
	 * mainURL already ends in "?", so encodeUrl can append the parameters directly.
	 */
	public static final String mainURL = "http://service-host.example/work/taxi/webservices.php?";
	/**
	 * Built from mainDomain, whose host differs from the one in mainURL.
	 */
	public static final String AD_URL = mainDomain + "work/taxi/advert/demo/";
	public static final String user_image = "userImage";
	
	// Web service methods
	public static final String REGISTER_USER = "user";
	public static final String REGISTER_DRIVER = "driver";
	public static final String LOGIN_USER = "user_login";
	public static final String LOGIN_DRIVER = "login";
	public static final String LOGOUT = "logout";
	public static final String EDIT_USER = "edit_user";
	public static final String EDIT_DRIVER = "edit_driver";
	public static final String LOGOUT_USER = "user_logout";
	/**
	 * LOGOUT_DRIVER holds the same value as LOGOUT, and USER_LOGOUT the same as LOGOUT_USER, so
	 * either name of a pair sends the same method.
	 */
	public static final String LOGOUT_DRIVER = "logout";
	public static final String USER_LOGOUT = "user_logout";
	public static final String FORGOT_PASSWORD = "forgot";
	public static final String PROFILE = "profile";
	public static final String SETSTATUS = "setstatus";
	public static final String NEAREST = "nearest";
	public static final String CHAT_HISTORY = "chat_history";
	public static final String ADMIN_SEND = "admin_send";
	public static final String DRIVER_SEND = "driver_send";
	public static final String USER_SEND = "user_send";
	public static final String CONTACT_DRIVER = "contact_driver";
	public static final String CANCEL_DRIVER = "cancel_driver";
	
	public static final String USER_TYPE = "user";
	public static final String DRIVER_TYPE = "driver";
	public static final String ADMIN_TYPE = "admin";
	
	// Fields
	public static final String METHOD = "method";
	public static final String USERNAME = "user_name";
	public static final String NAME = "name";
	public static final String PASSWORD = "password";
	public static final String FIRSTNAME = "first_name";
	public static final String LASTNAME = "last_name";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String ZIPCODE = "zipcode";
	public static final String EMAIL = "email";
	public static final String TELEPHONE = "telephone";
	public static final String MOBILE = "mobile";
	public static final String ID_TYPE = "id_type";
	public static final String IDENTITY = "identity";
	public static final String TYPE = "type";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DEST_LATITUDE = "dest_lat";
	public static final String DEST_LONGITUDE = "dest_long";
	public static final String STATUS = "status";
	public static final String FILE = "file";
	public static final String IMAGE_THUMB = "image_thumb";
	public static final String ID_ = "id";
	public static final String RESULT = "result";
	public static final String TOKEN = "token";
	public static final String SEAT = "seat";
	public static final String MESSAGE = "message";
	public static final String IS_SUCCESS = "is_success";
	public static final String MSG_TYPE = "msg_type";
	public static final String TEXT = "text";
	public static final String DATE_TIME = "date";
	public static final String UID = "uid";
	public static final String DID = "did";
	public static final String IS_OUTGOING = "is_outgoing";
	public static final String SEAT_AVAIL = "seat_avail";
	public static final String TAXI_NUMBER = "taxi_number";
	public static final String TARGET_ID = "target_id";
	
	public static final String TAXI_MASTER = "taxi_master";
	public static final String AID = "aid";
	/**
	 * TAXINUMBER and TAXI_NUMBER hold the same key string.
	 */
	public static final String TAXINUMBER = "taxi_number";
	public static final String TAXI_MODEL = "taxi_model";
	public static final String TAXI_COLOR = "taxi_color";	
	
	/**
	 * Adds no "?" or "&" itself, so baseUrl must already end with the separator; for example,
	 * mainURL with {method=login} gives "...webservices.php?method=login".
	 */
	public static String encodeUrl(String baseUrl, Bundle mParams) {
        return baseUrl + encodeGETUrl(mParams);
    }
	
	public static String encodeGETUrl(Bundle mParams) {
        StringBuilder sb = new StringBuilder();
        // A null or empty Bundle yields an empty query, leaving the base URL unchanged.
        if (mParams != null && mParams.size() > 0) {
            boolean first = true;
            for (String key : mParams.keySet()) {
                // Null keys are skipped, and first changes only when a pair is written, so the
                // result never starts with "&".
                if (key != null) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("&");
                    }
                    String value = "";
                    // A null value is sent as an empty value, giving "key=". Any other object is
                    // turned to text with String.valueOf, so an int 5 becomes "5".
                    Object obj = mParams.get(key);
                    if (obj != null) {
                        value = String.valueOf(obj);
                    }
                    try {
                    	// Form encoding turns spaces into "+" and escapes reserved characters, so
                    	// {user_name="a b"} becomes "user_name=a+b". Pairs come out in the order
                    	// of the Bundle's key set.
                    	sb.append((URLEncoder.encode(key, "UTF-8")) + "=" + (URLEncoder.encode(value, "UTF-8")));
                    } catch (Exception ex) {
                    	// Falls back to the one-argument encode overload, which uses the platform
                    	// default charset.
                    	sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
                    }
                }
            }
        }
        return sb.toString();
    }
}
