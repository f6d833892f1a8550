// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String id = "m" + NEXT_ID.getAndIncrement();
	private final GoogleMap map;
	private final List<Marker> owner;
	private LatLng position;
	private String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private boolean draggable;
	private boolean infoWindowShown;
	private View infoWindowView;

	/** Made by GoogleMap.addMarker; owner is the map's list that remove() takes it off. */
	public Marker(GoogleMap map, List<Marker> owner, MarkerOptions options) {
		this.map = map;
		this.owner = owner;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.draggable = options.isDraggable();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/**
	 * Title and icon are fixed at creation here; the real Marker also has setTitle and setIcon.
	 */
	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void remove() {
		hideInfoWindow();
		owner.remove(this);
	}

	/**
	 * Hides any shown info window on the map, then asks the map's adapter for this marker's view
	 * and lays it out at its measured size, as the real map does before rendering it.
	 */
	public void showInfoWindow() {
		if (!owner.contains(this)) {
			return;
		}
		for (Marker other : map.getMarkers()) {
			other.hideInfoWindow();
		}
		View view = null;
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null) {
				view = adapter.getInfoContents(this);
			}
		}
		if (view != null) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(unspecified, unspecified);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		infoWindowView = view;
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** The view the adapter gave when the info window was last shown, or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}
}
