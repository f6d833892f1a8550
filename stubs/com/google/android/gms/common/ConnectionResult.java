// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
