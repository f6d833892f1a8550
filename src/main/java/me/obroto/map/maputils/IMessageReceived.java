/*
 * Callback contract for handing a location update over in a Bundle.
 */
package me.obroto.map.maputils;

import android.os.Bundle;

public interface IMessageReceived {
	public void updateUserLocation(Bundle bundle);
}
