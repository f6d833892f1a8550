/*
 * Tests the sliding menu in both animation variants: a touch drag from the left edge opens the
 * menu partway, and one draw is captured to read the canvas translation the variant applies. In
 * the zoom variant the menu moves in from the left, and in the slide variant it moves up from
 * below. The home button toggles the menu open and shut.
 */
package me.obroto.map.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import me.obroto.map.AppTestBase;

public class SlidingMenuTest extends AppTestBase {
	/** Drags from the left edge, draws the menu a quarter open, then lets go three quarters open. */
	private float[] dragAQuarterAndDraw(SlidingMenu menu) {
		long now = SystemClock.uptimeMillis();
		// One quarter of the menu's travel: the width minus 60 times the screen density, over
		// four; for example a width of 480 at density 1 gives (480 - 60) / 4 = 105 pixels.
		float quarter = (menu.getWidth() - 60 * menu.getResources().getDisplayMetrics().density) / 4;
		// The drag starts at x = 2 so that it touches the left edge.
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 2 + quarter, 100, 0));
		final List<Float> translation = new ArrayList<Float>();
		// A Canvas subclass records every translate call; only the first dx and dy are returned.
		menu.draw(new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				translation.add(dx);
				translation.add(dy);
				super.translate(dx, dy);
			}
		});
		// Moving on to three quarters and releasing there leaves the menu open, as the zoom test
		// checks.
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 2 + 3 * quarter, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 2 + 3 * quarter, 100, 0));
		return new float[] { translation.get(0), translation.get(1) };
	}

	@Test
	public void theHomeButtonTogglesTheMenuAndAnEdgeDragOpensItWithTheZoomTransform() throws Exception {
		CustomZoomAnimation activity = openMap(true, newUser("ann@x.test", "u"));
		SlidingMenu menu = activity.getSlidingMenu();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(menu.isMenuShowing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(menu.isMenuShowing());
		float[] translation = dragAQuarterAndDraw(menu);
		// 1 - interp(0.25) = 0.75^3 of the width, from the left
		assertEquals(-menu.getWidth() * 0.421875f, translation[0], 0.5f);
		assertEquals(0, translation[1], 0);
		assertTrue(menu.isMenuShowing());
	}

	@Test
	public void theSlideVariantSlidesTheMenuUp() {
		CustomSlideAnimation activity = start(CustomSlideAnimation.class, null);
		SlidingMenu menu = activity.getSlidingMenu();
		float[] translation = dragAQuarterAndDraw(menu);
		assertEquals(0, translation[0], 0);
		// The slide variant moves only along y, by 0.421875 of the height, the same 0.75 cubed as
		// the zoom variant's x.
		assertEquals(menu.getHeight() * 0.421875f, translation[1], 0.5f);
	}
}
