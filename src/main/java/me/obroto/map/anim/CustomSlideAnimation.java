/*
 * Supplies the sliding menu with a canvas transformer that slides the content up from below as the
 * menu opens, using a cubic ease-out curve and the anim_slide string.
 */
package me.obroto.map.anim;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import me.obroto.map.R;

public class CustomSlideAnimation extends CustomAnimation {

	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			// Shifting t down by one gives (t-1)^3+1, so 0 maps to 0, 1 to 1, and 0.5 to 0.875:
			// fast at first, slow at the end.
			t -= 1.0f;
			return t * t * t + 1.0f;
		}
	};

	public CustomSlideAnimation() {
		super(R.string.anim_slide, new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// At percentOpen 0 the canvas is pushed one full height down; at 1 it sits in
				// place.
				canvas.translate(0, canvas.getHeight() * (1 - interp.getInterpolation(percentOpen)));
			}
		});
	}
}
