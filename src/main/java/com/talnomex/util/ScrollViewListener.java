/*
 * Callback receiving an ObservableScrollView and four integer values whenever it scrolls.
 */
package com.talnomex.util;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int lx, int ly);
}
