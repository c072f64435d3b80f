/*
 * Touch listener that repeats onClick while a view is held. One click fires on press, and another
 * on the first tick of an initial-delay timer, which then hands over to a timer ticking every
 * period. The mTimer slot holds one timer at a time. Release, cancel or a disabled view stops the
 * repetition.
 */
package com.zenrenex.ui;

import alt.android.os.CountDownTimer;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenex.util.Log;

public abstract class AbstractRepeatListener implements View.OnClickListener, View.OnTouchListener {

	private CountDownTimer mTimer;
	/**
	 * Cleared after the first touch, once the view's own click listener has been replaced by a
	 * no-op.
	 */
	private boolean mFirstTime = true;
	private int mInitialDelay;
	private int mPeriod;

	private static final String TAG = AbstractRepeatListener.class.getName();
	
	public AbstractRepeatListener(int initialInterval, int normalInterval) {
		mInitialDelay = initialInterval;
		mPeriod = normalInterval;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(final View view, MotionEvent motionEvent) {
		
		// on the first touch, replace the view's click listener with a no-op
		if(mFirstTime) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {}});
			mFirstTime=false;
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A running timer means a press is already being repeated, so another down event is
			// ignored.
			if (mTimer != null)
				return false;
				
			// Integer.MAX_VALUE ms as the total keeps the countdown effectively endless, so only
			// the tick interval matters.
			mTimer = new CountDownTimer(Integer.MAX_VALUE, mInitialDelay) {
				public void onTick(long millisUntilFinished) {
					if(!view.isEnabled()) {
						justStop();
						return;
					}
					// justStop clears mTimer so the slot can take the periodic timer that follows.
					onClick(view);
					Log.i(TAG, "cancelling initial for " + view);
					justStop();

					mTimer = new CountDownTimer(Integer.MAX_VALUE, mPeriod) {
						public void onTick(long millisUntilFinished) {
							if(!view.isEnabled()) {
								justStop();
								return;
							}
							onClick(view);
						}
						public void onFinish() {}
					};
					Log.i(TAG, "starting periodic for " + view);
					mTimer.start();

				}
				public void onFinish() {}
			};
			Log.i(TAG, "starting initial for " + view);
			mTimer.start();
			// The press itself clicks at once, before any tick.
			onClick(view);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Log.i(TAG, "cancelling for " + view);
			if(mTimer!=null)
				view.performClick(); // give the release a normal click too
			justStop();
			// Returning false leaves the event to the view's normal handling.
			return false;
		default:
		}
		return false;
	}
	
	private void justStop() {
		if (mTimer == null)
			return;
		mTimer.cancel();
		mTimer = null;
	}

	@Override
	public abstract void onClick(View v);
	
}
