// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The bitmap, or null if made from a resource. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The resource id, or 0 if made from a bitmap. */
	public int getResourceId() {
		return resourceId;
	}
}
