package com.zenrenex.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that remembers its width and announces each change of size with a local
 * broadcast of RESIZED_INTENT, whose ID extra is the id of the layout that changed.
 */
public class SizedRelativeLayout extends RelativeLayout {
	private static final String TAG = SizedRelativeLayout.class.getName();
	public static final String
	RESIZED_INTENT = TAG + ".resized",
	ID = TAG + ".id";

	private int mWidth = 0;

	public SizedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the width in pixels, or 0 until the layout has been sized
	 */
	public int width() {
		return mWidth;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		Intent intent = new Intent(RESIZED_INTENT);
		intent.putExtra(ID, getId());
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
