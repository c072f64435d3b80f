/*
 * Gesture listener that pans the shared screen transform as the finger scrolls. It moves a
 * caller-owned position rect by the same offset and broadcasts
 * EditorActivity.TEMP_TRANSFORM_REQUIRED locally after each step. startGesture must run first to
 * record the offset. onScroll does nothing before then or while paused. endGesture restores the
 * rect and clears the recorded offset.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenrenex.tiles.render.TransformFromScreen;
import com.zenrenex.tiles.render.Vector2D;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;

/** Receives panning events. 
 *  
 *  Provides feedback via offset. */
class PannerListener extends GestureDetector.SimpleOnGestureListener implements CancellableOnGestureListener {
	private static final String TAG = 
			PannerListener.class.getName();

	private boolean mStopped = false;
	private final TransformFromScreen mTransforms;
	private final Context mCtx;
	private Option<Vector2D> mOffsetAtGestStart = new Option<Vector2D>();
	private final Rect mPosRect;
	private Rect mOriginalPosRect;
	private final int mWidth, mHeight;
	
	public PannerListener(Context ctx, TransformFromScreen transforms, Rect posRectAtGestStart) {
		mCtx = ctx;
		mTransforms = transforms;
		// The rect itself is kept, not copied, so every set below is visible to the caller holding
		// it. The copy on the next line is the base that pans are measured from.
		mPosRect = posRectAtGestStart;
		mOriginalPosRect = new Rect(posRectAtGestStart);
		mWidth = posRectAtGestStart.right - posRectAtGestStart.left;
		mHeight = posRectAtGestStart.bottom - posRectAtGestStart.top;
	}

	/** This should be invoked whenever the position rect is changed by
	 * anything other than gestures */
	public void updatePosRect(Rect rect) {
		mOriginalPosRect = new Rect(rect);
	}
	
	@Override
	public void resume() {
		mStopped = false;
	}
	
	@Override
	public void pause() {
		mStopped = true;
	}

	public void startGesture() {
		mOffsetAtGestStart = new Option<Vector2D>(mTransforms.offset());
		Log.i(TAG, "startGesture. offsets at start: " +
				mOffsetAtGestStart.val().x() + "," + mOffsetAtGestStart.val().y());
	}

	public void endGesture() {
		// Puts the rect back at the base position from construction or from the last
		// updatePosRect, undoing this gesture's moves.
		mPosRect.set(mOriginalPosRect);
		mOffsetAtGestStart = new Option<Vector2D>();
		Log.i(TAG, "endGesture. l,t: " + mPosRect.left + "," + mPosRect.top + "r,b:" + mPosRect.right + "," + mPosRect.bottom);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mStopped && mOffsetAtGestStart.hasVal()) {
			Log.i(TAG, "onScroll. not stopped");

			// Scroll distances are previous minus current position, so negating them gives the
			// finger's movement.
			Vector2D delta = new Vector2D(-distanceX, -distanceY);
			
			mTransforms.panAndScale(delta, 1);
			
			Vector2D off = mTransforms.offset();
			off.div(mTransforms.magFactor());
	
			int width = mPosRect.right - mPosRect.left;
			int height = mPosRect.bottom - mPosRect.top;
			
			// Example: with base left 100, offset after division 30.4 and recorded start offset
			// 10, left = 100 + round(20.4) = 120, and right keeps the current width.
			int left = mOriginalPosRect.left + Math.round(off.x() - mOffsetAtGestStart.val().x());
			int top = mOriginalPosRect.top + Math.round(off.y() - mOffsetAtGestStart.val().y());
			int right = left + width;
			int bottom = top + height;
			mPosRect.set(left, top, right, bottom);
			
			Log.i(TAG, "panning dist: " + distanceX + "," + distanceY + " rect. lt: " + left + "," + top + " - " + right + "," + bottom);

			Intent intent = new Intent(EditorActivity.TEMP_TRANSFORM_REQUIRED);
			LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
		} else {
			Log.i(TAG, "onScroll. stopped or startGesture was never invoked");
		}
		return true;
	}

}
