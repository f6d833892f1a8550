// Stand-in for the SlidingMenu library (not served by any registry): holds the screen's content
// above and the menu behind; opening slides the content aside and draws the menu through the
// CanvasTransformer with the open fraction; in margin mode a drag from the left edge opens it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {
	public static final int TOUCHMODE_MARGIN = 0;
	/**
	 * The open content keeps this gap from the right edge; fixed here, where the real SlidingMenu
	 * takes it from setBehindOffset.
	 */
	private static final int CONTENT_LEFT_DP = 60;
	private static final int EDGE_DP = 24;

	public interface CanvasTransformer {
		public void transformCanvas(Canvas canvas, float percentOpen);
	}

	private View mContent;
	private View mMenu;
	private CanvasTransformer mTransformer;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private float mPercentOpen = 0;
	private boolean mDragging;
	private float mDownX;
	private float mDownPercent;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content);
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		addView(menu, 0);
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
	}

	/**
	 * Only TOUCHMODE_MARGIN is defined here, and any other value turns off the edge drag that
	 * opens the menu.
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public boolean isMenuShowing() {
		return mPercentOpen == 1;
	}

	public void showMenu() {
		// Jumps straight to open with no slide animation, unlike the real showMenu, which
		// animates.
		setPercentOpen(1);
	}

	public void showContent() {
		setPercentOpen(0);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void setPercentOpen(float percentOpen) {
		mPercentOpen = Math.max(0, Math.min(1, percentOpen));
		requestLayout();
		invalidate();
	}

	private int behindWidth(int width) {
		return Math.max(1, width - (int) (CONTENT_LEFT_DP * getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = behindWidth(width);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(child == mMenu ? menuWidth : width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mMenu != null) {
			mMenu.layout(0, 0, mMenu.getMeasuredWidth(), b - t);
		}
		if (mContent != null) {
			int left = (int) (mPercentOpen * behindWidth(getWidth()));
			mContent.layout(left, 0, left + r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long time = getDrawingTime();
		if (mMenu != null && mPercentOpen > 0) {
			canvas.save();
			if (mTransformer != null) {
				mTransformer.transformCanvas(canvas, mPercentOpen);
			}
			drawChild(canvas, mMenu, time);
			canvas.restore();
		}
		if (mContent != null) {
			drawChild(canvas, mContent, time);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			boolean onEdge = mTouchModeAbove == TOUCHMODE_MARGIN && mPercentOpen == 0
					&& ev.getX() <= EDGE_DP * getResources().getDisplayMetrics().density;
			boolean onContent = mPercentOpen > 0 && ev.getX() >= mPercentOpen * behindWidth(getWidth());
			mDragging = onEdge || onContent;
			mDownX = ev.getX();
			mDownPercent = mPercentOpen;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setPercentOpen(mDownPercent + (ev.getX() - mDownX) / behindWidth(getWidth()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// Settles by position alone at the halfway mark; the real library also weighs the
			// fling speed.
			setPercentOpen(mPercentOpen >= 0.5f ? 1 : 0);
			break;
		default:
			break;
		}
		return true;
	}
}
