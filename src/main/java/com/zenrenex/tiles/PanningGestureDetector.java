package com.zenrenex.tiles;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.zenrenex.util.Log;

/** Passes gestures to a PannerListener, pausing it while more than one
 *  pointer is down, and emits through the emitter when the gesture ends. */
class PanningGestureDetector {
	private static final String TAG = 
	        PanningGestureDetector.class.getName();
	
	private final GestureDetectorCompat mDelegate;
	
	private final Emitter mEmitter;
	private final PannerListener mListener;
	private boolean mGesturing = false;; 

	public PanningGestureDetector(Context ctx, PannerListener listener, Emitter emitter) {
		mDelegate = new GestureDetectorCompat(ctx, listener);
		mEmitter = emitter;
		mListener = listener;
	}
	
	public boolean gesturing() {
		return mGesturing;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
	        case MotionEvent.ACTION_DOWN :
	        	Log.i(TAG, "ACTION_DOWN. resuming");
	        	mGesturing = true;
	        	// Sets the start offset. Until this runs, the listener ignores scrolls.
	        	mListener.startGesture();
	        	mListener.resume();
	           break;
	        case MotionEvent.ACTION_POINTER_DOWN :
	        	Log.i(TAG, "ACTION_POINTER_DOWN. pausing");
	        	// A second finger pauses panning for the rest of the gesture. Only the next
	        	// ACTION_DOWN resumes it.
	        	mListener.pause();
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	Log.i(TAG, "ACTION_UP. emitting after pan");
	        	// The rect is restored before the delegate sees ACTION_UP, and emit runs after the
	        	// delegate.
	        	mListener.endGesture();
	        	boolean ret = mDelegate.onTouchEvent(event);
	        	mEmitter.emit();
	        	// Cleared after emit, so gesturing() still reports true while the emitter runs.
	        	mGesturing = false;
	        	return ret;
		}
		// Every action except ACTION_UP and ACTION_CANCEL reaches the delegate here, including DOWN and
		// POINTER_DOWN.
		return mDelegate.onTouchEvent(event);
	}
}
