/*
 * Tests the profile editor for users and drivers: open starts it with is_user and id extras and
 * waits until the form is filled or a toast appears, and each test then changes fields, taps
 * update and checks the result against the server through call. A successful save closes the
 * screen, which tests detect by polling isFinishing, and a refused save leaves it open with a
 * toast. The photo test runs the whole picker flow: the choice dialog, the chooser intent, a
 * result holding a file URI, and a media scan broadcast, before the save.
 */
package me.obroto.map.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import me.obroto.map.AppTestBase;
import me.obroto.map.R;

/**
 * Native graphics make Bitmap.createBitmap and JPEG compression produce real image data for the
 * photo test.
 */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest extends AppTestBase {
	private EditProfileActivity open(boolean isUser, String id) throws Exception {
		final EditProfileActivity edit = start(EditProfileActivity.class,
				new Intent().putExtra("is_user", isUser).putExtra("id", id));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A toast also ends the wait, so a profile that fails to load returns at once and
				// the following assertions report it.
				return text(edit, R.id.edtFirst).length() > 0 || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return edit;
	}

	private String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private void waitUntilFinishing(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void driverProfileFillsTheFieldsAndASavedChangeClosesTheScreen() throws Exception {
		String id = newDriver("LIC1", "");
		EditProfileActivity edit = open(false, id);
		// The expected values are the profile that newDriver seeds for licence LIC1.
		assertEquals("LIC1", text(edit, R.id.edtUser));
		assertEquals("LIC1@taxi.test", text(edit, R.id.edtEmail));
		assertEquals("Prius", text(edit, R.id.edtTaxiModel));
		assertEquals("White", text(edit, R.id.edtTaxiColor));
		assertEquals("T1", text(edit, R.id.edtTaxi));
		assertEquals("Ray", text(edit, R.id.edtLast));
		((EditText) edit.findViewById(R.id.edtTaxiColor)).setText("Yellow");
		edit.findViewById(R.id.btnUpdate).performClick();
		waitUntilFinishing(edit);
		// Reads the driver profile (type=1) back from the server, so the test checks what was
		// stored and not only the edit field.
		assertEquals("Yellow", call("method=profile&type=1&id=" + id).getString("taxi_color"));
	}

	@Test
	public void aRefusedSaveShowsTheServersResultAndStays() throws Exception {
		// a driver's id under the user's form: the server refuses edit_user for it
		String driver = newDriver("LIC1", "");
		EditProfileActivity edit = open(true, driver);
		edit.findViewById(R.id.btnUpdate).performClick();
		// The same refused request is sent directly to get the expected text, so the server's
		// wording is never written into the test.
		String refusal = call("method=edit_user&id=" + driver + "&first_name=Bob").getString("result");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aPhotoFromTheGalleryIsShownAndSentWithTheSave() throws Exception {
		String id = newUser("ann@x.test", "");
		final EditProfileActivity edit = open(true, id);
		edit.findViewById(R.id.image).performClick();
		// Item 1 of the picture dialog picks from the gallery, while item 0 (used in the
		// registration test) starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		File picked = new File(edit.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		// A 1600x1200 bitmap compressed to JPEG at quality 90 stands in for the picked photo.
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		long pickedSize = picked.length();
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the latest dialog is dismissed, so the picked image has been handled
				// before the broadcasts are read and the save is tapped.
				return shadowOf(ShadowAlertDialog.getLatestDialog()).hasBeenDismissed();
			}
		});
		List<Intent> broadcasts = shadowOf(edit).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan a file URI.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals("file", broadcasts.get(broadcasts.size() - 1).getData().getScheme());
		edit.findViewById(R.id.btnUpdate).performClick();
		waitUntilFinishing(edit);
		assertTrue(call("method=profile&type=0&id=" + id).getString("image_thumb").startsWith("http://api.example/"));
		// The picked file keeps its size, so the app did not write over the photo it was given.
		assertEquals(pickedSize, picked.length());
	}
}
