/*
 * Tests the login screen: the login helper fills the two fields and taps the button, and each test
 * then waits for the next started activity or a toast before checking the session stored in utils
 * preferences. Server messages are never written into assertions; the expected text comes from
 * sending the same request directly through call. Switching the radio button to driver changes the
 * form's hint, input type, button text and prefilled value, and login then stores driver_id
 * instead of user_id.
 */
package me.obroto.map.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;

public class LoginActivityTest extends AppTestBase {
	private void login(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.edtUser)).setText(user);
		((EditText) login.findViewById(R.id.edtPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	private String waitForToast() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so the polling callable keeps it in a
	 * one-element array that the anonymous class can write to, and returns it after the wait.
	 */
	private String waitForNextActivity(final LoginActivity login) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(login).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0].getComponent().getClassName();
	}

	@Test
	public void userLoginStoresTheSessionAndOpensTheMap() throws Exception {
		String id = newUser("ann@x.test", "");
		LoginActivity login = start(LoginActivity.class, null);
		login(login, "ann@x.test", "pw");
		// A user login opens CustomZoomAnimation next.
		assertEquals(CustomZoomAnimation.class.getName(), waitForNextActivity(login));
		assertEquals(id, utils.getStringValue("user_id"));
		assertTrue(utils.getBooleanValue("is_user"));
		assertTrue(utils.getBooleanValue("last_logged_in"));
		// user_id_pref keeps the typed email, while user_id holds the id the server returned.
		assertEquals("ann@x.test", utils.getStringValue("user_id_pref"));
	}

	@Test
	public void refusedLoginShowsTheServersResult() throws Exception {
		newUser("ann@x.test", "");
		LoginActivity login = start(LoginActivity.class, null);
		login(login, "ann@x.test", "wrong");
		assertEquals(call("method=user_login&email=ann@x.test&password=wrong").getString("result"), waitForToast());
		// user_id still reads as empty, so a refused login stores no session.
		assertEquals("", utils.getStringValue("user_id"));
	}

	@Test
	public void badEmailOrEmptyPasswordShowsTheValidatorsErrorAndSendsNothing() {
		LoginActivity login = start(LoginActivity.class, null);
		login(login, "not-an-email", "");
		assertEquals(login.getString(R.string.validator_email), ((EditText) login.findViewById(R.id.edtUser)).getError());
		assertEquals(login.getString(R.string.validator_empty), ((EditText) login.findViewById(R.id.edtPwd)).getError());
		// No dialog appeared at all, which the test takes to mean that validation stopped the
		// login before anything was sent.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void driverSwitchChangesTheFormAndLogsInByLicence() throws Exception {
		String id = newDriver("LIC9", "");
		// A saved driver licence is set before start, so switching to driver fills the field with
		// it, as checked below.
		utils.setValue("driver_id_pref", "LIC9");
		LoginActivity login = start(LoginActivity.class, null);
		((RadioButton) login.findViewById(R.id.rdoDriver)).setChecked(true);
		EditText user = (EditText) login.findViewById(R.id.edtUser);
		assertEquals(login.getString(R.string.enter_your_driver_license_number), user.getHint());
		// In driver mode the field takes plain text instead of an email address.
		assertEquals(InputType.TYPE_CLASS_TEXT, user.getInputType());
		assertEquals(login.getString(R.string.login_as_driver), ((Button) login.findViewById(R.id.btnLogin)).getText());
		assertEquals("LIC9", user.getText().toString());
		((EditText) login.findViewById(R.id.edtPwd)).setText("pw");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(CustomZoomAnimation.class.getName(), waitForNextActivity(login));
		assertEquals(id, utils.getStringValue("driver_id"));
		assertFalse(utils.getBooleanValue("is_user"));
	}

	@Test
	public void forgotPasswordToastsTheServersResult() throws Exception {
		newDriver("LIC9", "");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.txtForgotPwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtUserField)).setText("LIC9@taxi.test");
		((RadioButton) dialog.findViewById(R.id.rdoDriver)).setChecked(true);
		dialog.findViewById(R.id.btnResetPwd).performClick();
		assertEquals(call("method=forgot&type=1&email=LIC9@taxi.test").getString("result"), waitForToast());
	}
}
