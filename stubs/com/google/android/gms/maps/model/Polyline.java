// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	private final List<LatLng> points;
	/**
	 * Points, color and width are fixed at creation here; the real Polyline has setters for them.
	 */
	private final int color;
	private final float width;

	/** Made by GoogleMap.addPolyline; owner is the map's list that remove() takes it off. */
	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public void remove() {
		owner.remove(this);
	}
}
