package me.obroto.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;
import me.obroto.map.activities.EditProfileActivity;
import me.obroto.map.activities.LoginActivity;
import me.obroto.map.anim.CustomZoomAnimation;

public class LeftMenuOptionFragmentTest extends AppTestBase {
	private String driver;

	private CustomZoomAnimation openAsDriver() throws Exception {
		driver = newDriver("LIC1", "drv");
		CustomZoomAnimation activity = openMap(false, driver);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return listed(driver) != null;
			}
		});
		return activity;
	}

	private Callable<Boolean> listedAs(final String status, final String seats) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return listed(driver).getString("status").equals(status)
						&& listed(driver).getString("seat_avail").equals(seats);
			}
		};
	}

	@Test
	public void showsOwnNameAndIdentityAndEditProfileOpensTheEditScreen() throws Exception {
		final CustomZoomAnimation activity = openAsDriver();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.txtFirst)).getText().length() > 0;
			}
		});
		assertEquals("Bob", ((TextView) activity.findViewById(R.id.txtFirst)).getText().toString());
		assertEquals("Ray", ((TextView) activity.findViewById(R.id.txtLast)).getText().toString());
		assertEquals("LIC1", ((TextView) activity.findViewById(R.id.txtIdentity)).getText().toString());
		activity.findViewById(R.id.btnEditProfile).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(driver, edit.getStringExtra("id"));
		activity.findViewById(R.id.llUser).performClick();
		edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(driver, edit.getStringExtra("id"));
	}

	@Test
	public void logoutClearsTheIdCancelsNotification0AndOpensLogin() throws Exception {
		CustomZoomAnimation activity = openAsDriver();
		String user = newUser("ann@x.test", "u");
		call("method=user_send&uid=" + user + "&did=" + driver + "&text=hi&name=Ann&image_thumb=");
		deliverPushes("drv");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getNotification(0) != null);
		activity.findViewById(R.id.btnLogout).performClick();
		assertNull(shadowOf(notifications).getNotification(0));
		assertEquals("", utils.getStringValue("driver_id"));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return listed(driver) == null;
			}
		});
	}

	@Test
	public void freeAndBusyAreSentAsTheStatus() throws Exception {
		CustomZoomAnimation activity = openAsDriver();
		activity.findViewById(R.id.rdoBusy).performClick();
		waitFor(listedAs("busy", "0"));
		activity.findViewById(R.id.rdoFree).performClick();
		waitFor(listedAs("free", "0"));
	}

	@Test
	public void sharedSendsTheSeatsChosenAndCancelPutsBackThePreviousStatus() throws Exception {
		CustomZoomAnimation activity = openAsDriver();
		activity.findViewById(R.id.rdoShared).performClick();
		Dialog seats = ShadowDialog.getLatestDialog();
		((RadioButton) seats.findViewById(R.id.rdo3Available)).setChecked(true);
		seats.findViewById(R.id.btnSet).performClick();
		waitFor(listedAs("shared", "3"));
		activity.findViewById(R.id.rdoBusy).performClick();
		waitFor(listedAs("busy", "3"));
		activity.findViewById(R.id.rdoShared).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertTrue(((RadioButton) activity.findViewById(R.id.rdoBusy)).isChecked());
		assertEquals("busy", LeftMenuOptionFragment.CURRENT_STATUS);
		// the answers to the changes above arrive first: each closes the progress dialog
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		backend.stop();
		activity.findViewById(R.id.rdoShared).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSet).performClick();
		final Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !sending.isShowing();
			}
		});
	}
}
