/*
 * Abstract touch listener for one view inside a map info window. It tracks a pressed state, swaps
 * the view's background between the normal and pressed drawables, and calls onClickConfirmed when
 * a press ends with a release inside the view. setMarker supplies the marker whose window is shown
 * again at each change. Without it, the window does not redraw.
 */
package me.obroto.map.models;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside an info window: shows the pressed drawable while pressed and
 * confirms the click on a release inside the view. The marker's window is shown again at each
 * change, since the map shows it as a snapshot.
 */
public abstract class OnInfoWindowElemTouchListener implements OnTouchListener {
	private final View view;
	private final Drawable bgDrawableNormal;
	private final Drawable bgDrawablePressed;
	private Marker marker;
	/**
	 * Starts false, so a release with no earlier press inside the view gives no click.
	 */
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
		this.view = view;
		this.bgDrawableNormal = bgDrawableNormal;
		this.bgDrawablePressed = bgDrawablePressed;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Bounds are checked against the listened view's size, in its own coordinates.
		if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY()
				&& event.getY() <= view.getHeight()) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startPress();
				break;
			case MotionEvent.ACTION_UP:
				// The click fires only when a press was active: a down inside, then an up inside.
				if (endPress()) {
					onClickConfirmed(view, marker);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				endPress();
				break;
			default:
				break;
			}
		} else {
			// Leaving the view cancels the press without a click.
			endPress();
		}
		// Never consumes the event, so later handlers still get it.
		return false;
	}

	private void startPress() {
		// A repeated down while pressed changes nothing.
		if (!pressed) {
			pressed = true;
			view.setBackgroundDrawable(bgDrawablePressed);
			if (marker != null) {
				marker.showInfoWindow();
			}
		}
	}

	private boolean endPress() {
		if (pressed) {
			pressed = false;
			view.setBackgroundDrawable(bgDrawableNormal);
			if (marker != null) {
				marker.showInfoWindow();
			}
			return true;
		}
		return false;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
