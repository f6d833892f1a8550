/*
 * Image view that shows either a bitmap set in code or a Volley-loaded URL, whichever was set
 * last. The local bitmap is applied again after every layout so that NetworkImageView's own layout
 * pass does not replace it.
 */
package me.obroto.map.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a local bitmap, until a URL is set.
 */
public class CustomNetworkImageView extends NetworkImageView {
	private Bitmap mLocalBitmap;
	private boolean mShowLocal;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		// A null bitmap turns off the re-apply step.
		mShowLocal = bitmap != null;
		mLocalBitmap = bitmap;
		setImageBitmap(bitmap);
		// Forces a layout pass, and therefore onLayout, which re-applies the bitmap.
		requestLayout();
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// Setting a URL switches to the network image.
		mShowLocal = false;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// super.onLayout can change the drawable, so the local bitmap is set again after it.
		if (mShowLocal) {
			setImageBitmap(mLocalBitmap);
		}
	}
}
