/*
 * An activity that hosts the car map fragment under a sliding menu, whose transformer slides the
 * content in from the left as the menu opens. On create it checks Google Play services. If they
 * are available, it puts a new map fragment into content_frame; if not, it shows the services
 * error dialog and a toast. An intent "bundle" extra, whether it comes at launch or through
 * onNewIntent, is handed to the fragment to show a new user popup. The refresh item is shown only
 * for users and asks the map to update the nearest location.
 */
package me.obroto.map.anim;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import me.obroto.map.R;
import me.obroto.map.fragments.FragmentCarMap;
import me.obroto.map.maputils.Utils;

public class CustomZoomAnimation extends CustomAnimation {

	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t + 1.0f;
		}
	};
	MenuItem itemRefresh;
	/**
	 * Static, so it holds the fragment made by the latest updateMap call across instances; each
	 * call replaces it.
	 */
	public static FragmentCarMap fragmentCarMap;
	Utils utils;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// A bundle that arrives while the activity already exists goes to the fragment at
			// once, without the delay used at launch.
			if (intent.getBundleExtra("bundle") != null && fragmentCarMap != null)
				fragmentCarMap.showNewUserPopup(intent.getBundleExtra("bundle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FragmentCarMap getCarMap() {
		return fragmentCarMap;
	}

	public CustomZoomAnimation() {
		super(R.string.app_name, new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Negative x shift: at percentOpen 0 the content sits one full width to the left,
				// and at 1 it is in place.
				canvas.translate(-canvas.getWidth() * (1 - interp.getInterpolation(percentOpen)), 0);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new Utils(CustomZoomAnimation.this);
		updateMap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		itemRefresh = menu.findItem(R.id.itemRefresh);
		// The refresh action exists only for the user role; for drivers the item stays hidden.
		if (utils.getBooleanValue("is_user")) {
			itemRefresh.setVisible(true);
		} else {
			itemRefresh.setVisible(false);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	void updateMap() {
		// The fragment is created before the services check, so fragmentCarMap is non-null even
		// when the map is never shown.
		fragmentCarMap = new FragmentCarMap();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			// Request code passed to the services error dialog, which hands it back when the
			// dialog launches a resolution.
			int REQUEST_CODE = 10;
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, CustomZoomAnimation.this,
					REQUEST_CODE);
			errorDialog.show();
			Toast.makeText(CustomZoomAnimation.this, "" + getString(R.string.enable_gps), Toast.LENGTH_LONG).show();
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentCarMap).commit();
			// Margin touch mode lets only swipes from the screen edge open the menu, so drags on
			// the map are not taken for menu gestures.
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			try {
				// Fragment commits run asynchronously, so the popup is posted 1000 ms later to
				// give the new fragment time to attach; any exception here is ignored.
				if (getIntent().getBundleExtra("bundle") != null && fragmentCarMap != null)
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							fragmentCarMap
									.showNewUserPopup(CustomZoomAnimation.this.getIntent().getBundleExtra("bundle"));
						}
					}, 1000);
			} catch (Exception e) {
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			// The menu item is consumed even when there is no fragment to refresh.
			if (fragmentCarMap != null)
				fragmentCarMap.updateNearestLocation();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
