/*
 * Image view that exposes its own pressed and selected flags as the custom drawable states
 * col_pressed and col_selected, so a state-list drawable can style it. Each setter refreshes the
 * drawable state only when its flag actually changes.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PaintImageView extends ImageView {
	
	private static final int[] PRESSED_STATE = {R.attr.col_pressed};
	private static final int[] SELECTED_STATE = {R.attr.col_selected};
	
	private boolean mIsPressed = false;
	private boolean mIsSelected = false;

	public PaintImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots are reserved, one for each custom state that may be merged below.
		int[] state = super.onCreateDrawableState(extraSpace+2);
		if (mIsPressed) {
			mergeDrawableStates(state, PRESSED_STATE);
		}
		if (mIsSelected) {
			mergeDrawableStates(state, SELECTED_STATE);
		}
		return state;
	}
	
	@Override
	public void setPressed(boolean pressed) {
		if (pressed != mIsPressed) {
			mIsPressed = pressed;
			refreshDrawableState();
		}
	}
	
	public void setSel(boolean sel) {
		if (sel != mIsSelected) {
			mIsSelected = sel;
			refreshDrawableState();
		}
	}
	
	@Override
	public boolean isPressed() {
		return mIsPressed;
	}
	
	public boolean isSel() {
		return mIsSelected;
	}
}
