/*
 * Sliding-menu screen: the content frame goes in front and LeftMenuOptionFragment behind it. The
 * menu is drawn through the transformer given to the constructor as it slides open. A subclass
 * supplies the title resource and the transformer. The home button opens and closes the menu.
 */
package me.obroto.map.anim;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import me.obroto.map.R;
import me.obroto.map.fragments.LeftMenuOptionFragment;

/**
 * A screen with the left menu behind its content, drawn through the given transformer as it opens.
 */
public class CustomAnimation extends SlidingFragmentActivity {
	private int mTitleRes;
	private SlidingMenu.CanvasTransformer mTransformer;

	/**
	 * The values are only stored here, and onCreate applies them.
	 */
	public CustomAnimation(int titleRes, SlidingMenu.CanvasTransformer transformer) {
		mTitleRes = titleRes;
		mTransformer = transformer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		setContentView(R.layout.content_frame);
		// Both layouts must be set before the replace below, because R.id.menu_frame lives in the
		// behind layout.
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new LeftMenuOptionFragment()).commit();
		// The transformer changes how the menu canvas is drawn while the menu opens.
		getSlidingMenu().setBehindCanvasTransformer(mTransformer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Opens or closes the menu instead of navigating up.
			toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
