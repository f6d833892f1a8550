/*
 * Shows a splash screen for one second, makes sure GCM registration has been started, and then
 * routes to the map screen or to LoginActivity based on saved preferences. Without a network
 * connection it closes at once and starts nothing.
 */
package me.obroto.map.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.maputils.Constant;
import me.obroto.map.maputils.Utils;

public class Splash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		if (!Utils.isNetworkAvailable(Splash.this)) {
			Toast.makeText(Splash.this, ""+getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the screen was closed during the one-second delay, nothing is started.
				if (isFinishing()) {
					return;
				}
				GCMRegistrar.checkDevice(Splash.this);
				GCMRegistrar.checkManifest(Splash.this);
				String regId = GCMRegistrar.getRegistrationId(Splash.this);
				// An empty id means the device is not yet registered, so registration is started.
				// In this code gcm_id is stored only when an id already exists, so a first launch
				// leaves it unset.
				if (regId.equals("")) {
					GCMRegistrar.register(Splash.this, Constant.SENDER_ID);
			    } else {
			        GCMRegistrar.isRegisteredOnServer(Splash.this);
			        new Utils(Splash.this).setValue("gcm_id", regId);
			    }
				Log.i("SPLASH","Device registered: regId = " + regId);
				Intent loginIntent = new Intent();
				Utils utils = new Utils(Splash.this);
				loginIntent.putExtra("isUser", utils.getBooleanValue("last_logged_in"));
				loginIntent.setClass(Splash.this, LoginActivity.class);
				// When last_logged_in is true, the map opens only if user_id is saved. Otherwise
				// the map opens only if driver_id is saved. Every other case falls back to
				// LoginActivity.
				if (utils.getBooleanValue("last_logged_in")) {
					if ((utils.getStringValue("user_id").length() > 0)) {
						loginIntent.setClass(Splash.this, CustomZoomAnimation.class);
					}
				}else if (utils.getStringValue("driver_id").length() > 0) {
					loginIntent.setClass(Splash.this, CustomZoomAnimation.class);
				}
				startActivity(loginIntent);
				finish();
			}
		}, 1000);
	}
	@Override
	protected void onDestroy() {
		// Errors from GCMRegistrar.onDestroy are logged so they cannot stop super.onDestroy from
		// running.
		try {
			GCMRegistrar.onDestroy(Splash.this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error","> " + e.getMessage());
		}
		super.onDestroy();
	}
}
