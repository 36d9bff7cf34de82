// Stand-in for the SlidingMenu library's SlidingMenu view: holds the menu ("behind") view and the content ("above") view; toggled open, the menu shows and the content moves right so that only the behind offset of it stays visible.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mBehind;
	private View mAbove;
	private boolean mOpen;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the menu view under the content. */
	public void setMenu(View view) {
		if (mBehind != null)
			removeView(mBehind);
		mBehind = view;
		mBehind.setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
		addView(mBehind, 0);
	}

	/** Puts the content view above the menu. */
	public void setContent(View view) {
		if (mAbove != null)
			removeView(mAbove);
		mAbove = view;
		addView(mAbove);
		updateAbove();
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	/** The menu here opens and closes by toggle() and showAbove() alone, so no touch mode is kept. */
	public void setTouchModeAbove(int mode) {
	}

	/** Opens the menu when the content shows, and closes it when the menu shows. */
	public void toggle() {
		setOpen(!mOpen);
	}

	/** Closes the menu so that the content shows. */
	public void showAbove() {
		setOpen(false);
	}

	private void setOpen(boolean open) {
		mOpen = open;
		if (mBehind != null)
			mBehind.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		updateAbove();
		invalidate();
	}

	private int getBehindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void updateAbove() {
		if (mAbove != null)
			mAbove.setTranslationX(mOpen ? getBehindWidth() : 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mBehind != null)
			mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
		if (mAbove != null)
			mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		if (mBehind != null)
			mBehind.layout(0, 0, getBehindWidth(), height);
		if (mAbove != null)
			mAbove.layout(0, 0, r - l, height);
		updateAbove();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// the shadow falls on the menu along the left edge of the moved content
		if (mOpen && mAbove != null && mShadowDrawable != null && mShadowWidth > 0) {
			int left = getBehindWidth() - mShadowWidth;
			mShadowDrawable.setBounds(left, 0, left + mShadowWidth, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
