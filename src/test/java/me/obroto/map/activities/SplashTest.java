/*
 * Tests the splash screen's three outcomes: with no active network it shows a toast and closes,
 * and otherwise it opens the next screen one second later. That screen is login when no session is
 * saved, and the map when a driver_id is saved. Advancing the main looper by one second runs the
 * delayed launch without waiting in real time.
 */
package me.obroto.map.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;

public class SplashTest extends AppTestBase {
	@Test
	public void withoutNetworkToastsAndCloses() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the device appear offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Splash splash = start(Splash.class, null);
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registersForPushThenOpensLoginAfterOneSecond() throws Exception {
		Splash splash = start(Splash.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		follow(splash, LoginActivity.class);
		// Runs the services the splash started, after which the registration id from GCMRegistrar
		// must also be stored as gcm_id.
		runStartedServices();
		assertTrue(utils.getStringValue("gcm_id").length() > 0);
		assertEquals(GCMRegistrar.getRegistrationId(splash), utils.getStringValue("gcm_id"));
	}

	@Test
	public void savedDriverSessionOpensTheMap() {
		// Any saved driver_id, here "7", is enough to open the map instead of login.
		utils.setValue("driver_id", "7");
		Splash splash = start(Splash.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(CustomZoomAnimation.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
