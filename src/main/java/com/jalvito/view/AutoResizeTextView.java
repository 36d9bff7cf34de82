/*
 * Fits a line of text to the view's width. Each layout measures the text from the starting size
 * downwards, one pixel per step, until it fits or reaches the floor of 8.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView that shrinks its text until it fits its width.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;

	private float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the XML attributes, in pixels, becomes the upper bound that every resize
		// starts from.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// New text must be measured again, and a layout pass is what runs resizeText.
		requestLayout();
	}

	private void resizeText(int width) {
		if (width <= 0 || getText().length() == 0) {
			return;
		}
		float size = maxTextSize;
		getPaint().setTextSize(size);
		while (size > MIN_TEXT_SIZE && getPaint().measureText(getText().toString()) > width) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
