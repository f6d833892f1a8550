/*
 * Tests the driver's map against the server: opening it reports the driver's position and status,
 * and the driver's entry is then read back with listed. A ride request posted through call and
 * delivered as a push makes the map draw routes and pins, show a toast and a dialog, and open the
 * chat from that dialog. A cancel removes what the request drew, and a request that arrives while
 * the map is hidden becomes a notification that opens the map. Route drawing is delayed, so the
 * waits advance the main looper in 500 or 200 millisecond steps.
 */
package me.obroto.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.BaseApplication;
import me.obroto.map.R;
import me.obroto.map.activities.ChatActivity;
import me.obroto.map.anim.CustomZoomAnimation;

public class DriverMapTest extends AppTestBase {
	@Test
	public void positionAndStatusAreSentAtStart() throws Exception {
		final String driver = newDriver("LIC1", "drv");
		openMap(false, driver);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// listed returns null until the driver's entry is on the server, so polling it
				// waits for the start-up report.
				return listed(driver) != null;
			}
		});
		JSONObject listed = listed(driver);
		assertEquals("40.0", listed.getString("latitude"));
		assertEquals("-74.0", listed.getString("longitude"));
		assertEquals("free", listed.getString("status"));
	}

	@Test
	public void aSharedDriverSendsItsSeats() throws Exception {
		final String driver = newDriver("LIC1", "drv");
		// A first entry with status free is stored, so the wait below only passes once the map
		// sends its own shared status and seats.
		call("method=taxi_master&id=" + driver + "&status=free&latitude=40&longitude=-74");
		// The shared status and seat count are static, and they are set before the map opens so
		// its start-up report includes them.
		LeftMenuOptionFragment.CURRENT_STATUS = "shared";
		LeftMenuOptionFragment.seat_available = 2;
		openMap(false, driver);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return listed(driver).getString("seat_avail").equals("2");
			}
		});
		assertEquals("shared", listed(driver).getString("status"));
	}

	/**
	 * Id of the user that rideRequested creates, later used as the expected chat target and in the
	 * cancel request.
	 */
	private String user;

	/** The driver's map, and a ride request that user Ann sent it through the backend. */
	private GoogleMap rideRequested(String driver) throws Exception {
		final GoogleMap map = map(openMap(false, driver));
		user = newUser("ann@x.test", "u");
		// The request puts the user at 40.01, -74.01 and the destination at 40.05, -74.05.
		call("method=contact_driver&uid=" + user + "&did=" + driver
				+ "&latitude=40.01&longitude=-74.01&dest_lat=40.05&dest_long=-74.05&message=Pick+me+up");
		deliverPushes("drv");
		return map;
	}

	@Test
	public void aRideRequestShowsTheUserTheDestinationTheRoutesAndOpensTheChat() throws Exception {
		final GoogleMap map = rideRequested(newDriver("LIC1", "drv"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				// Three polylines mark the end of route drawing; the first two are checked below.
				return map.getPolylines().size() == 3;
			}
		});
		List<LatLng> userToDestination = map.getPolylines().get(0).getPoints();
		assertEquals(new LatLng(40.01, -74.01), userToDestination.get(0));
		assertEquals(new LatLng(40.05, -74.05), userToDestination.get(userToDestination.size() - 1));
		List<LatLng> driverToUser = map.getPolylines().get(1).getPoints();
		// The driver's route starts at 40.0, -74.0, the driver's own position, and ends at the
		// user.
		assertEquals(new LatLng(40.0, -74.0), driverToUser.get(0));
		assertEquals(new LatLng(40.01, -74.01), driverToUser.get(driverToUser.size() - 1));
		Marker pin = map.getMarkers().get(0);
		assertEquals("Ann", pin.getTitle());
		assertEquals(40.01, pin.getPosition().latitude, 0);
		// Each pin's icon is checked through the drawable resource its bitmap was created from.
		assertEquals(R.drawable.user_pin, shadowOf(pin.getIcon().getBitmap()).getCreatedFromResId());
		Marker destination = map.getMarkers().get(1);
		assertEquals(40.05, destination.getPosition().latitude, 0);
		assertEquals(R.drawable.destination_pin, shadowOf(destination.getIcon().getBitmap()).getCreatedFromResId());
		assertEquals("Message from Ann\nPick me up", ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Pick me up", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		dialog.findViewById(R.id.btnStartChat).performClick();
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Starting the chat from the dialog makes the requesting user the chat's target.
		assertEquals(user, BaseApplication.getTargetId());
	}

	@Test
	public void aCancelRemovesTheUserAndTheRoutes() throws Exception {
		String driver = newDriver("LIC1", "drv");
		final GoogleMap map = rideRequested(driver);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return map.getPolylines().size() == 3;
			}
		});
		call("method=cancel_driver&uid=" + user + "&did=" + driver);
		deliverPushes("drv");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				// Marker and polyline lists must both be empty, so the user's pin, the destination
				// and every route are removed.
				return map.getMarkers().isEmpty() && map.getPolylines().isEmpty();
			}
		});
	}

	@Test
	public void aRequestWhileTheMapIsHiddenIsNotification0OpeningTheMapWithIt() throws Exception {
		String driver = newDriver("LIC1", "drv");
		// With the map marked hidden, the request is shown as a notification instead of being
		// drawn.
		FragmentCarMap.isVisible = false;
		call("method=contact_driver&uid=" + newUser("ann@x.test", "u") + "&did=" + driver
				+ "&latitude=40.01&longitude=-74.01&dest_lat=40.05&dest_long=-74.05&message=Hello");
		deliverPushes("drv");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(CustomZoomAnimation.class.getName(), open.getComponent().getClassName());
		// The request's message travels in the notification intent's "bundle" extra.
		assertEquals("Hello", open.getBundleExtra("bundle").getString("message"));
	}
}
