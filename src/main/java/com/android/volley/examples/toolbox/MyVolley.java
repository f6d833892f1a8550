/*
 * Creates the app's one Volley request queue and an image loader backed by an in-memory LRU bitmap
 * cache, and hands both out through static getters. init must run before either getter, which
 * return null until then. Every screen shares the same queue and cache.
 */
package com.android.volley.examples.toolbox;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one RequestQueue and ImageLoader, set up by BaseApplication.
 */
public class MyVolley {
	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;

	private MyVolley() {
	}

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The limit is one eighth of the app's memory class, counted in bytes: a memory class of
		// 64 MB gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry by its pixel bytes so that it matches the byte limit: 400
				// bytes per row times 50 rows counts as 20,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
