package com.zenrenex.ui;

/**
 * Told when a view's size changes, with the new and the old width and height.
 */
public interface SizeChangedListener {
	void onSizeChanged(int w, int h, int oldw, int oldh);
}
