/*
 * Layout around the map that sends touches into the view of a shown info window. The map draws
 * that window as a snapshot, so the window gets no touches of its own. init must supply the map
 * and the window's offset above the marker's anchor. setMarkerWithInfoWindow names the current
 * marker and view.
 */
package me.obroto.map.models;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map. While a marker's info window is shown, the touches that fall on it go to that
 * window's view, so that its buttons get them.
 */
public class MapWrapperLayout extends RelativeLayout {
	private GoogleMap map;
	/**
	 * The gap in pixels between the marker's anchor and the window's bottom edge.
	 */
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		// Redirects only while all four are set and that marker's window is showing.
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// The window stands centred above the marker, bottomOffsetPixels above its anchor.
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			// A copy is shifted so that the original event still reaches the map unchanged. The
			// copy is recycled after use.
			MotionEvent copy = MotionEvent.obtain(ev);
			// Marker at 300, 500 with a 200 x 100 window and offset 20 gives a shift of -200,
			// -380, so a touch at 300, 400 lands at 100, 20 in the window.
			copy.offsetLocation(-point.x + infoWindow.getWidth() / 2,
					-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			handled = infoWindow.dispatchTouchEvent(copy);
			copy.recycle();
		}
		// The map gets the event only when the window view did not handle it.
		return handled || super.dispatchTouchEvent(ev);
	}
}
