/*
 * Wraps the default shared preferences with typed getters and setters, and adds static helpers for
 * network state, file copying, media paths and image downscaling. Preference setters commit at
 * once, so a value written through one Utils instance can be read from a new one right away. The
 * image helpers share decodeSampled: decodeFile samples for display, and updateImageScale rewrites
 * a file for upload.
 */
package me.obroto.map.maputils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/**
	 * Minimum side, in pixels, kept when sampling an image for display.
	 */
	private static final int SHOW_SIZE = 200;
	/**
	 * Longest side, in pixels, of an image rewritten for upload.
	 */
	private static final int UPLOAD_SIZE = 640;
	private final SharedPreferences preferences;

	public Utils(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getStringValue(String key) {
		// A missing key reads as "" and never as null.
		return preferences.getString(key, "");
	}

	public boolean getBooleanValue(String key) {
		return preferences.getBoolean(key, false);
	}

	public void setValue(String key, String value) {
		// commit writes synchronously before returning.
		preferences.edit().putString(key, value).commit();
	}

	public void setValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False when there is no active network at all.
		return info != null && info.isConnected();
	}

	public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
		InputStream input = new FileInputStream(source);
		OutputStream output = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int bytesRead;
			// Copies in 8 KB chunks until read returns -1. The destination is overwritten.
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
		} finally {
			input.close();
			output.close();
		}
	}

	/** Decodes the image sampled down by powers of two while both sides stay at least maxSize. */
	private static Bitmap decodeSampled(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// For a 3000 x 2000 image with maxSize 200, scale goes 2, 4, 8 and stops because 3000 / 8
		// / 2 = 187 < 200. The result is about 375 x 250.
		while (options.outWidth / scale / 2 >= maxSize && options.outHeight / scale / 2 >= maxSize) {
			scale *= 2;
		}
		// Fresh options, so inJustDecodeBounds is false and real pixels are decoded.
		BitmapFactory.Options sampled = new BitmapFactory.Options();
		sampled.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, sampled);
	}

	public static Bitmap decodeFile(File file) {
		return decodeSampled(file.getAbsolutePath(), SHOW_SIZE);
	}

	/**
	 * Resolves a media content URI to a file path through MediaStore's DATA column.
	 */
	public static String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			// With no cursor, or with an empty one, the URI's own path is used.
			return uri.getPath();
		}
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.moveToFirst() ? cursor.getString(column) : uri.getPath();
		} finally {
			cursor.close();
		}
	}

	/** Rewrites the image at path so that its longer side is at most UPLOAD_SIZE pixels. */
	public static void updateImageScale(String path) throws IOException {
		// For 3000 x 2000, sampling stops at scale 2 (1500 x 1000). The ratio 640 / 1500 then
		// gives 640 x 427.
		Bitmap bitmap = decodeSampled(path, UPLOAD_SIZE);
		// Capped at 1, so smaller images are re-encoded without being enlarged.
		float ratio = Math.min(1f, (float) UPLOAD_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
				Math.round(bitmap.getHeight() * ratio), true);
		// Replaces the original file with a JPEG at quality 85.
		OutputStream out = new FileOutputStream(path);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
	}
}
