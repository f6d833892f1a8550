/*
 * Base for Robolectric tests that drive the app against a local backend. Before each test it
 * starts BackendServer, routes plain HTTP through it with the JVM proxy properties, registers a
 * media provider and resets the app's static state. After each test it tears down every activity
 * it started and stops the server. The helpers start and follow screens, seed sessions and
 * positions, call the backend directly, and turn stored pushes into GCM broadcasts run through
 * GCMIntentService. waitFor keeps the main looper idle so that queued callbacks run while the test
 * waits.
 */
package me.obroto.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.fragments.FragmentCarMap;
import me.obroto.map.fragments.LeftMenuOptionFragment;
import me.obroto.map.maputils.Utils;

/**
 * Starts the backend stand-in for each test and points the app at it through the JVM's proxy
 * settings; runs the app's screens, waits for their answers and hands pushes to the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;
	protected Utils utils;
	/**
	 * Every controller created by start, kept so that stopAll can tear each one down.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(0);
		// With these set, java.net HTTP connections, including get() here, go to the local server.
		// Host names such as api.example then need no DNS.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + backend.getPort());
		utils = new Utils(RuntimeEnvironment.getApplication());
		// Registers under the "media" authority so the app's media queries reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Statics can keep values from an earlier test in the same JVM, so each one is reset here.
		BaseApplication.setTargetId("");
		BaseApplication.activityPaused();
		LeftMenuOptionFragment.CURRENT_STATUS = "free";
		LeftMenuOptionFragment.seat_available = 0;
		FragmentCarMap.SELECTED_LOCATION = null;
	}

	@After
	public void stopAll() {
		for (ActivityController<?> controller : controllers) {
			try {
				// Activities that have already finished or been destroyed throw here, and the
				// exception is ignored.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		// Stopped after the activities so that their last requests still have a server.
		backend.stop();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume, so it is visible when
		// returned.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Takes the next started intent off the queue, so each intent can be followed once.
		Intent next = shadowOf(from).getNextStartedActivity();
		// A null intent fails with "got null" instead of a NullPointerException, because the null
		// check comes first.
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
		}
		return start(expected, next);
	}

	/** Opens the map screen with a saved session at 40, -74, as Splash does. */
	protected CustomZoomAnimation openMap(boolean isUser, String id) {
		// The same preference keys the app reads for a saved session. Only one of the two ids is
		// written.
		utils.setValue(isUser ? "user_id" : "driver_id", id);
		utils.setValue("is_user", isUser);
		utils.setValue("last_logged_in", isUser);
		// The position is set before start so the map screen finds a fix when it opens.
		setPosition(40.0, -74.0);
		return start(CustomZoomAnimation.class, null);
	}

	protected GoogleMap map(FragmentActivity activity) {
		// The map fragment must sit in R.id.map of the given activity.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The driver as the backend lists it to a user at 40, -74, or null. */
	protected JSONObject listed(String driverId) throws Exception {
		// Asks as user 0 at 40, -74 and searches the result array for the matching id.
		JSONArray drivers = call("method=nearest&id=0&latitude=40&longitude=-74").getJSONArray("result");
		for (int i = 0; i < drivers.length(); i++) {
			if (drivers.getJSONObject(i).getString("id").equals(driverId)) {
				return drivers.getJSONObject(i);
			}
		}
		return null;
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second deadline. The condition is checked again after each 20 ms sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs pending main-thread work, such as Volley's delivered responses, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that becomes true at the deadline still
			// passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Calls the backend as another phone would, e.g. "method=user_login&email=...". */
	protected JSONObject call(String query) throws Exception {
		// The reply must be a JSON object, or JSONException is thrown.
		return new JSONObject(get("http://api.example/work/taxi/webservices.php?" + query));
	}

	private String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads the whole body, then decodes it as UTF-8.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	protected String newUser(String email, String token) throws Exception {
		// Parameters are not URL-encoded, so email and token must be URL-safe. The server's "id"
		// field is returned.
		return call("method=user&email=" + email + "&password=pw&first_name=Ann&last_name=Lee&telephone=555&token=" + token)
				.getString("id");
	}

	protected String newDriver(String licence, String token) throws Exception {
		// The driver's email is built from the licence, so each licence gives a distinct account.
		return call("method=driver&identity=" + licence + "&email=" + licence + "@taxi.test&password=pw&first_name=Bob"
				+ "&last_name=Ray&telephone=777&taxi_number=T1&taxi_model=Prius&taxi_color=White&token=" + token)
				.getString("id");
	}

	/** Sets the device's position, as the GPS would. */
	protected void setPosition(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		// Every provider is enabled and given the same fix with the current time, so whichever
		// provider the app listens to gets it.
		for (String provider : manager.getAllProviders()) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).simulateLocation(location);
		}
	}

	/** Waits for the first push the backend keeps for token, and takes it. */
	protected JSONObject waitForPush(final String token) throws Exception {
		// A one-element array holds the fetch result, since the anonymous Callable can only assign
		// through a final reference.
		final JSONArray[] pushes = new JSONArray[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				pushes[0] = new JSONArray(get("http://api.example/pushes?token=" + token));
				return pushes[0].length() > 0;
			}
		});
		// Returns only the first push fetched.
		return pushes[0].getJSONObject(0);
	}

	/** Takes the pushes the backend keeps for token and delivers each as GCM does. */
	protected void deliverPushes(String token) throws Exception {
		JSONArray pushes = new JSONArray(get("http://api.example/pushes?token=" + token));
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			// The category is the app's package, as on a real GCM delivery.
			intent.addCategory("me.obroto.map");
			Iterator<String> keys = push.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each value is copied with getString, so numbers arrive as strings, which matches
				// the extras.getString calls in onMessage.
				intent.putExtra(key, push.getString(key));
			}
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			// Runs once per push, so each message is handled before the next broadcast is sent.
			runStartedServices();
		}
	}

	/** The device's media store, as far as the photo pickers use it: a scanned file keeps its path. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns a file URI for the path given as arg under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null cursor makes Utils.getPath fall back to the URI's own path.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs the services the app started, as the system would. */
	protected void runStartedServices() throws Exception {
		// Idles first so that pending broadcasts can start their services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Every started service intent is run as GCMIntentService, whatever component it
			// names.
			final ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent);
			// Flags 0 and start id 1. The intent service handles the intent on its worker thread.
			service.create().startCommand(0, 1);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The service stops itself after its intent is handled, which shows that
					// onMessage has finished.
					return shadowOf(service.get()).isStoppedBySelf();
				}
			});
		}
	}
}
