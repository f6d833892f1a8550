// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final LatLng target;
	private final double worldSize;
	private final int width;
	private final int height;

	/** A snapshot of the camera and the map view's size. */
	Projection(LatLng target, float zoom, View mapView) {
		DisplayMetrics metrics = (mapView != null ? mapView.getResources() : Resources.getSystem())
				.getDisplayMetrics();
		this.target = target;
		// World width in pixels is 256 dp tiles times 2^zoom, so zoom 2 at density 2 gives 2048;
		// no tilt or bearing is applied, unlike the real projection.
		this.worldSize = 256 * Math.pow(2, zoom) * metrics.density;
		int w = mapView != null ? mapView.getWidth() : 0;
		int h = mapView != null ? mapView.getHeight() : 0;
		this.width = w != 0 ? w : metrics.widthPixels;
		this.height = h != 0 ? h : metrics.heightPixels;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = (mercatorX(location.longitude) - mercatorX(target.longitude)) * worldSize;
		// Take the copy of the world nearest the camera target.
		dx -= Math.rint(dx / worldSize) * worldSize;
		double dy = (mercatorY(location.latitude) - mercatorY(target.latitude)) * worldSize;
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	/** Longitude as a fraction of the world's width, 0 at 180W. */
	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world's height, 0 at the top. */
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
