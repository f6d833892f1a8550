package me.obroto.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.BaseApplication;
import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.models.MapWrapperLayout;

public class UserMapTest extends AppTestBase {
	private String driver;
	private CustomZoomAnimation activity;
	private GoogleMap map;

	/** A busy or free driver 0.69 miles north, and the user's map. */
	private void openWithDriver(String status) throws Exception {
		driver = newDriver("L1", "drv");
		call("method=taxi_master&id=" + driver + "&status=" + status + "&latitude=40.01&longitude=-74.0");
		activity = openMap(true, newUser("ann@x.test", "u"));
		map = map(activity);
		waitForMarkers(1);
	}

	private void waitForMarkers(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map.getMarkers().size() == count;
			}
		});
	}

	private Marker setDestinationAndDrag() {
		activity.findViewById(R.id.btnDropPin).performClick();
		Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
		map.dragMarker(pin, new LatLng(40.05, -74.05));
		return pin;
	}

	/** Taps the middle of a view of the shown info window, where the map draws it. */
	private void tap(Marker marker, View target) {
		View window = marker.getInfoWindowView();
		Point anchor = map.getProjection().toScreenLocation(marker.getPosition());
		float x = anchor.x - window.getWidth() / 2 + ((View) target.getParent()).getLeft() + target.getLeft() + target.getWidth() / 2;
		float y = anchor.y - window.getHeight() - FragmentCarMap.getPixelsFromDp(activity, 59)
				+ ((View) target.getParent()).getTop() + target.getTop() + target.getHeight() / 2;
		MapWrapperLayout wrapper = (MapWrapperLayout) activity.findViewById(R.id.map_relative_layout);
		long now = SystemClock.uptimeMillis();
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void nearestDriversGetAMarkerEachWithThePinOfTheirStatusAndRefreshAsksAgain() throws Exception {
		openWithDriver("busy");
		Marker marker = map.getMarkers().get(0);
		assertEquals("Bob \n," + driver, marker.getTitle());
		assertEquals("Status: Busy\n0.69 miles far\nModel: Prius\nColour: White\nTaxi number: T1:777*", marker.getSnippet());
		assertEquals(R.drawable.driver_pin_busy, shadowOf(marker.getIcon().getBitmap()).getCreatedFromResId());
		String second = newDriver("L2", "d2");
		call("method=taxi_master&id=" + second + "&status=free&latitude=40.02&longitude=-74.0");
		String shared = newDriver("L3", "d3");
		call("method=taxi_master&id=" + shared + "&status=shared&latitude=40.03&longitude=-74.0");
		call("method=seat_avail&did=" + shared + "&status=shared&seat=3");
		shadowOf(activity).clickMenuItem(R.id.itemRefresh);
		waitForMarkers(3);
		assertEquals(R.drawable.driver_pin_free, shadowOf(map.getMarkers().get(1).getIcon().getBitmap()).getCreatedFromResId());
		assertTrue(map.getMarkers().get(2).getSnippet(), map.getMarkers().get(2).getSnippet().endsWith("\nTaxi number: T1\nSeats: 3:777*"));
	}

	@Test
	public void theInfoWindowShowsTheTitleTheSnippetAndThePhone() throws Exception {
		openWithDriver("free");
		Marker marker = map.getMarkers().get(0);
		marker.showInfoWindow();
		View window = marker.getInfoWindowView();
		assertEquals(marker.getTitle(), ((Button) window.findViewById(R.id.title)).getText().toString());
		assertEquals("Status: Free\n0.69 miles far\nModel: Prius\nColour: White\nTaxi number: T1",
				((android.widget.TextView) window.findViewById(R.id.snippet)).getText().toString());
		assertEquals("777", ((Button) window.findViewById(R.id.txtPhone)).getText().toString());
		assertEquals(View.VISIBLE, window.findViewById(R.id.txtPhone).getVisibility());
		Marker pin = setDestinationAndDrag();
		pin.showInfoWindow();
		assertEquals("", ((android.widget.TextView) window.findViewById(R.id.snippet)).getText().toString());
		assertEquals(View.GONE, window.findViewById(R.id.txtPhone).getVisibility());
	}

	@Test
	public void withGpsOffTheMapOpensTheSettingsSetsUpOnceItIsOnAndStopsListeningWhenClosed() throws Exception {
		driver = newDriver("L1", "drv");
		call("method=taxi_master&id=" + driver + "&status=free&latitude=40.01&longitude=-74.0");
		utils.setValue("user_id", newUser("ann@x.test", "u"));
		utils.setValue("is_user", true);
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<CustomZoomAnimation> controller = Robolectric.buildActivity(CustomZoomAnimation.class).setup();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		setPosition(40.0, -74.0);
		controller.pause().resume();
		map = map(controller.get());
		waitForMarkers(1);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void trafficSwitchesTheLayerAndTheAdvertLoads() throws Exception {
		openWithDriver("free");
		((CheckBox) activity.findViewById(R.id.chkTrafficData)).setChecked(true);
		assertTrue(map.isTrafficEnabled());
		((CheckBox) activity.findViewById(R.id.chkTrafficData)).setChecked(false);
		assertFalse(map.isTrafficEnabled());
		assertEquals("http://www.cabservice.example/work/taxi/advert/demo/",
				shadowOf((WebView) activity.findViewById(R.id.advertWebView)).getLastLoadedUrl());
	}

	@Test
	public void aDraggedDestinationDrawsTheRouteAndRemovingItCancelsTheChosenDriver() throws Exception {
		openWithDriver("free");
		Marker pin = setDestinationAndDrag();
		assertTrue(pin.isDraggable());
		assertEquals(activity.getString(R.string.remove_destination), ((Button) activity.findViewById(R.id.btnDropPin)).getText());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map.getPolylines().size() == 1;
			}
		});
		assertEquals(new LatLng(40.05, -74.05), map.getPolylines().get(0).getPoints().get(map.getPolylines().get(0).getPoints().size() - 1));
		pin.showInfoWindow();
		map.clickInfoWindow(pin);
		Dialog before = ShadowDialog.getLatestDialog();
		tap(pin, pin.getInfoWindowView().findViewById(R.id.title));
		assertEquals(before, ShadowDialog.getLatestDialog());
		setPosition(40.02, -74.01);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().get(0).equals(new LatLng(40.02, -74.01));
			}
		});
		BaseApplication.selectedDID = driver;
		activity.findViewById(R.id.btnDropPin).performClick();
		assertFalse(map.getMarkers().contains(pin));
		JSONObject cancel = waitForPush("drv");
		assertEquals("cancel_driver", cancel.getString("msg_type"));
		assertEquals(utils.getStringValue("user_id"), cancel.getString("uid"));
	}

	@Test
	public void theMessageButtonNeedsADestinationAndAMessageThenContactsTheDriver() throws Exception {
		openWithDriver("free");
		Marker marker = map.getMarkers().get(0);
		marker.showInfoWindow();
		tap(marker, marker.getInfoWindowView().findViewById(R.id.title));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtMessage)).setText("hi");
		dialog.findViewById(R.id.btnSendMessage).performClick();
		assertEquals(activity.getString(R.string.please_select_your_destination_), ShadowToast.getTextOfLatestToast());
		setDestinationAndDrag();
		marker.showInfoWindow();
		tap(marker, marker.getInfoWindowView().findViewById(R.id.title));
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnSendMessage).performClick();
		assertEquals(activity.getString(R.string.validator_empty), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.edtMessage)).setText("Pick me up");
		dialog.findViewById(R.id.btnSendMessage).performClick();
		JSONObject request = waitForPush("drv");
		assertEquals("contact_driver", request.getString("msg_type"));
		assertEquals("Pick me up", request.getString("message"));
		assertEquals("40.05", request.getString("dest_lat"));
		assertEquals(driver, BaseApplication.selectedDID);
	}

	@Test
	public void thePhoneButtonDialsTheDriverAndAsksForAPickUp() throws Exception {
		openWithDriver("free");
		Marker marker = map.getMarkers().get(0);
		marker.showInfoWindow();
		tap(marker, marker.getInfoWindowView().findViewById(R.id.txtPhone));
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(activity.getString(R.string.please_select_your_destination_), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		setDestinationAndDrag();
		marker.showInfoWindow();
		tap(marker, marker.getInfoWindowView().findViewById(R.id.txtPhone));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertTrue(call.getData().toString(), call.getData().toString().endsWith("777"));
		JSONObject request = waitForPush("drv");
		assertEquals("40.05", request.getString("dest_lat"));
		assertEquals(activity.getString(R.string.hi_can_you_me_pick_me_up_here_), request.getString("message"));
	}
}
