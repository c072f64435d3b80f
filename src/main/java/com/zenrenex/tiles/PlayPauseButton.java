/*
 * Image button that adds the custom play drawable state while its flag is set, so a state-list
 * drawable can show a different image. setPlay refreshes only when the flag changes, and the flag
 * starts set.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zenrenex.util.Log;

public class PlayPauseButton extends ImageButton {
	private static final String TAG =
			PlayPauseButton.class.getName();
	
	private static final int[] PLAY_STATE = {R.attr.play};
	private boolean mShowPlay = true;

	public PlayPauseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the play state.
		final int[] state = super.onCreateDrawableState(extraSpace+1);
		if (mShowPlay) {
			mergeDrawableStates(state, PLAY_STATE);
		}
		return state;
	}
	
	public void setPlay(boolean isPlay) {
		if (isPlay != mShowPlay) {
			mShowPlay = isPlay;
			Log.i(TAG, "setPlay. show play:" + isPlay);
			refreshDrawableState();
		}
	}

	public boolean isPlayShown() {
		return mShowPlay;
	}
}
