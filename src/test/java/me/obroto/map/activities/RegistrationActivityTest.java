/*
 * Tests registration for users and drivers: open starts the screen with an is_user extra,
 * fillCommon fills the five fields both forms share, and a successful register finishes the screen
 * and starts CustomZoomAnimation, which waitForMap checks. The stored session is then compared
 * with what the server returns for the same account. The camera test follows a photo from the
 * capture intent's output file to the scaled preview on screen and then to the image the server
 * stored.
 */
package me.obroto.map.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;
import me.obroto.map.anim.CustomZoomAnimation;
import me.obroto.map.maputils.CustomNetworkImageView;

public class RegistrationActivityTest extends AppTestBase {
	private RegistrationActivity open(boolean isUser) {
		return start(RegistrationActivity.class, new Intent().putExtra("is_user", isUser));
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void fillCommon(RegistrationActivity reg, String user) {
		type(reg, R.id.edtUser, user);
		type(reg, R.id.edtPwd, "pw");
		type(reg, R.id.edtFirst, "Ann");
		type(reg, R.id.edtLast, "Lee");
		type(reg, R.id.edtMobile, "555");
	}

	/**
	 * Waits for finishing first, so the next started activity is only read once registration has
	 * completed.
	 */
	private void waitForMap(final RegistrationActivity reg) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reg.isFinishing();
			}
		});
		assertEquals(CustomZoomAnimation.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userRegistrationOpensTheMap() throws Exception {
		RegistrationActivity reg = open(true);
		fillCommon(reg, "ann@x.test");
		reg.findViewById(R.id.btnRegister).performClick();
		waitForMap(reg);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// The stored user_id must equal the id the server returns when logging in with the same
		// credentials.
		assertEquals(call("method=user_login&email=ann@x.test&password=pw").getString("id"), utils.getStringValue("user_id"));
		assertTrue(utils.getBooleanValue("is_user"));
	}

	@Test
	public void driverRegistrationNeedsTaxiAndEmailThenOpensTheMap() throws Exception {
		RegistrationActivity reg = open(false);
		fillCommon(reg, "LIC1");
		reg.findViewById(R.id.btnRegister).performClick();
		// With only the shared fields filled, the driver form fails on taxi number and email, and
		// no activity starts.
		assertEquals(reg.getString(R.string.validator_empty), ((EditText) reg.findViewById(R.id.edtTaxi)).getError());
		assertEquals(reg.getString(R.string.validator_email), ((EditText) reg.findViewById(R.id.edtEmail)).getError());
		assertNull(shadowOf(reg).getNextStartedActivity());
		type(reg, R.id.edtTaxi, "T-42");
		type(reg, R.id.edtEmail, "bob@taxi.test");
		reg.findViewById(R.id.btnRegister).performClick();
		waitForMap(reg);
		assertEquals(reg.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		JSONObject profile = call("method=profile&type=1&id=" + utils.getStringValue("driver_id"));
		assertEquals("T-42", profile.getString("taxi_number"));
		// identity holds what was typed in edtUser, so for a driver it is the licence.
		assertEquals("LIC1", profile.getString("identity"));
	}

	@Test
	public void cancelReturnsToLogin() {
		RegistrationActivity reg = open(true);
		reg.findViewById(R.id.btnCancel).performClick();
		assertTrue(reg.isFinishing());
		// Cancel finishes the screen with RESULT_CANCELED for the caller.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
	}

	@Test
	public void photoFromTheCameraIsCopiedScaledShownAndSent() throws Exception {
		final RegistrationActivity reg = open(true);
		reg.findViewById(R.id.image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture intent names its output file in EXTRA_OUTPUT, and the test writes its photo
		// there as a camera app would.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result has no data intent, because the photo is read from the output file.
		shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
		final CustomNetworkImageView image = (CustomNetworkImageView) reg.findViewById(R.id.image);
		// The preview is at most 400 pixels wide, although the photo is 1600 wide.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() <= 400);
		// The camera's output file has been deleted by this point.
		assertTrue(!shot.exists());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(ShadowAlertDialog.getLatestDialog()).hasBeenDismissed();
			}
		});
		fillCommon(reg, "ann@x.test");
		reg.findViewById(R.id.btnRegister).performClick();
		waitForMap(reg);
		String thumb = call("method=profile&type=0&id=" + utils.getStringValue("user_id")).getString("image_thumb");
		InputStream in = new URL(thumb).openStream();
		Bitmap sent = BitmapFactory.decodeStream(in);
		in.close();
		// The uploaded image is 1600x1200 scaled to 640x480: both sides multiplied by 0.4, keeping
		// the 4:3 shape.
		assertEquals(640, sent.getWidth());
		assertEquals(480, sent.getHeight());
	}
}
