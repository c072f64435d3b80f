/*
 * Turns a two-finger pinch into a zoom of a tile's transform. onTouchEvent keeps the pointer ids
 * of the first two fingers and passes their positions to ScalerListener. It calls onScaleBegin
 * when the second finger lands, scalePreview on each move, and onScaleEnd followed by reset when a
 * finger lifts. While the fingers move, the listener applies the zoom to a copy of the transform
 * only, writes the resulting preview rectangle into the shared mPosRect, and broadcasts that a
 * temporary transform is needed. At the end it restores the rectangle, applies the pan and scale
 * to the real transform, and emits completion.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.zenrenex.tiles.render.TransformFromScreen;
import com.zenrenex.tiles.render.Vector2D;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;

import java.util.ArrayList;
import java.util.List;

public class ScalingGestureDetector{
    private static final String TAG = ScalingGestureDetector.class.getName();
    public static class ScalerListener {
        private final TransformFromScreen mTransforms;
        private final Context mCtx;
        private final Emitter mGestureCompletedEmitter;
        /**
         * Tile-space corners of mOriginalPosRect, set in onScaleBegin; while it is empty,
         * scalePreview does nothing.
         */
        private Option<Ii<Vector2D, Vector2D>> mScreenBoundsInTileCoords;
        /**
         * Screen midpoint of the two start points, which is the point the zoom is centred on.
         */
        private Vector2D mFocal;
        /**
         * Set true only once two points have been recorded, and cleared by reset().
         */
        private boolean mStarted = false;
        /**
         * Index 0 follows the first tracked pointer id and index 1 the second; record() keeps that
         * order.
         */
        private Vector2D[] mStartPts = new Vector2D[2];
        private Vector2D[] mLastPts = new Vector2D[2];
        /**
         * The caller's Rect is changed in place, so its owner sees both preview and restore;
         * mOriginalPosRect is a separate copy.
         */
        private Rect mPosRect;
        private Rect mOriginalPosRect;

        /**
         * @param startPosRect When the pinch gesture is complete, the tile is moved and scaled by modifying
         *                     #mTransforms.  However the tile and its associated GUI are moved and
         *                     scaled by the putting the tile in a "view", and adjusting that
         *                     view's position and scale parameters according to #mPosRect.
         */
        public ScalerListener(Context ctx, TransformFromScreen transforms, Emitter gestureCompletedEmitter,
                              Rect startPosRect) {
            mCtx = ctx;
            mTransforms = transforms;
            mGestureCompletedEmitter = gestureCompletedEmitter;
            mPosRect = startPosRect;
            mOriginalPosRect = new Rect(mPosRect);
            mScreenBoundsInTileCoords = new Option<>();
        }

        /**
         * Replaces only the baseline; mPosRect itself changes at the next preview or at
         * onScaleEnd.
         */
        public void updatePosRect(Rect r) {
            mOriginalPosRect = new Rect(r);
        }

        private void reset() {
            mStarted = false;
        }

        /**
         * Start points are captured only until two points arrive. With one point, start[0] keeps
         * being overwritten. The latest points are updated on every call, and a missing second
         * point keeps the previous one.
         */
        private void newMovement(Vector2D first, Vector2D secondOpt) {
            if (!mStarted) {
                mStartPts[0] = first;
                if (secondOpt != null ) {
                    Log.i(TAG, "starting scaling");
                    mStartPts[1] = secondOpt;
                    mStarted = true;
                }
                else{
                    Log.i(TAG, "only one point available");
                }
            }
            mLastPts[0] = first;
            if (secondOpt != null)
                mLastPts[1] = secondOpt;
        }

        /**
         * Ratio of straight-line finger distances. Example: gap (30, 40) becoming (60, 80) gives
         * 100 / 50 = 2.
         */
        private static float gapMult(Vector2D gapBefore, Vector2D gapAfter) {
            // compare the straight-line distances between the fingers
            final Vector2D startGapAbs = new Vector2D(
                    Math.abs(gapBefore.x()), Math.abs(gapBefore.y()));
            final Vector2D endGapAbs = new Vector2D(
                    Math.abs(gapAfter.x()), Math.abs(gapAfter.y()));
            final float startV = (float) Math.hypot(startGapAbs.x(), startGapAbs.y());
            final float endV = (float) Math.hypot(endGapAbs.x(), endGapAbs.y());
            // Fingers that start at the same spot would divide by zero, so the scale is left
            // unchanged (1).
            if (startV == 0f) {
                return 1f;
            }
            return endV / startV;
        }

        public boolean onScaleBegin() {
            Log.i(TAG, "onScaleBegin");
            if (! mStarted) {
                Log.e(TAG, "points not initialised on gesture start");
            }
            else {
                // Midpoint of the start points; for example, (100,200) and (300,400) give
                // (200,300).
                mFocal = mStartPts[0].add(mStartPts[1]).mult(.5f);
                // The corners are converted with the transform as it stands now, before any zoom,
                // so the preview can map them back through the changed transform.
                mScreenBoundsInTileCoords = new Option<>(new Ii<>(
                        toTileCoord(mTransforms.magFactor(), mTransforms.offset(),
                                new Vector2D(mOriginalPosRect.left, mOriginalPosRect.top)),
                        toTileCoord(mTransforms.magFactor(), mTransforms.offset(),
                                new Vector2D(mOriginalPosRect.right, mOriginalPosRect.bottom))));
            }

            return true;
        }

        /**
         * The raw ratio times the current magnification is passed through capMagFactor and then
         * divided by the current magnification again. For example, at mag 2 with the finger gap
         * doubled the request is 4; if the cap held it at 3, the multiplier would be 1.5.
         */
        private float magFactorMultiplier(TransformFromScreen t) {
            Vector2D gapBefore = new Vector2D(
                    mStartPts[1].x() - mStartPts[0].x(),
                    mStartPts[1].y() - mStartPts[0].y());
            Vector2D gapAfter = new Vector2D(
                    mLastPts[1].x() - mLastPts[0].x(),
                    mLastPts[1].y() - mLastPts[0].y());
            Log.i(TAG, "onScaleEnd. startGap: " + gapBefore.x() + "," + gapBefore.y()
                    + " lastGap: " + gapAfter.x() + "," + gapAfter.y());
            return t.capMagFactor(gapMult(gapBefore, gapAfter) * t.magFactor()) / t.magFactor();
        }

        public void onScaleEnd(){
            // Restored before the started check, so a preview rectangle never outlives the
            // gesture.
            mPosRect.set(mOriginalPosRect);

            if (!mStarted) {
                Log.i(TAG, "onScaleEnd. not started");
                return;
            }

            float magFactorMultiplier = magFactorMultiplier(mTransforms);
            Log.i(TAG, "onScaleEnd. started");

            final Vector2D offset = mTransforms.offset();
            // The pan equals (focal − offset)·(1 − m). For example, with focal (200,300), offset
            // (0,0) and m 2 it is (−200,−300).
            mTransforms.panAndScale(
                    new Vector2D(mFocal.x() * (1 - magFactorMultiplier) + offset.x() * (magFactorMultiplier - 1),
                            mFocal.y() * (1 - magFactorMultiplier) + offset.y() * (magFactorMultiplier - 1)),
                    magFactorMultiplier
            );
            Log.i(TAG, "ACTION_UP. emitting after scale");
            // Emitted only for gestures that reached two points.
            mGestureCompletedEmitter.emit();
        }


        /**
         * The inverse of toTileCoord: screen = tile·mag + offset.
         */
        private static Vector2D fromTileCoord(float magFactor, Vector2D offset, Vector2D tilePos) {
            return tilePos.mult(magFactor).add(offset);
        }

        /**
         * For example, mag 2, offset (10,10) and screen (30,50) give tile (10,20).
         */
        private static Vector2D toTileCoord(float magFactor, Vector2D offset, Vector2D screenPos) {
            return screenPos.sub(offset).div(magFactor);
        }

        private void scalePreview() {
            if (!mStarted || ! mScreenBoundsInTileCoords.hasVal()) {
                Log.i(TAG, "scalePreview. not started or no gesture transform");
                return;
            }
            final Ii<Vector2D, Vector2D> orig = mScreenBoundsInTileCoords.val();

            // Works on a copy so the real transform changes only in onScaleEnd.
            final TransformFromScreen modded = mTransforms.copy();
            float magFactorMultiplier = magFactorMultiplier(modded);
            final Vector2D offset = modded.offset();
            modded.panAndScale(
                    new Vector2D(mFocal.x() * (1 - magFactorMultiplier) + offset.x() * (magFactorMultiplier - 1),
                            mFocal.y() * (1 - magFactorMultiplier) + offset.y() * (magFactorMultiplier - 1)),
                    magFactorMultiplier);

            // The saved tile-space corners are mapped through the zoomed copy to get where the
            // rectangle would appear on screen.
            final Vector2D tl = fromTileCoord(modded.magFactor(), modded.offset(), new Vector2D(orig.fst().x(), orig.fst().y()));
            final Vector2D br = fromTileCoord(modded.magFactor(), modded.offset(), new Vector2D(orig.snd().x(), orig.snd().y()));

            mPosRect.set(
                    Math.round(tl.x()),
                    Math.round(tl.y()),
                    Math.round(br.x()),
                    Math.round(br.y()));
            // Keeps the rectangle at least one pixel wide and tall when rounding collapses it, for
            // example when left and right both round to 40.
            mPosRect.right = Math.max(mPosRect.left + 1, mPosRect.right);
            mPosRect.bottom = Math.max(mPosRect.top + 1, mPosRect.bottom);

            // Sent through LocalBroadcastManager, so only receivers in this process get the
            // action.
            final Intent i = new Intent(EditorActivity.TEMP_TRANSFORM_REQUIRED);
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        }
    }

    private final ScalerListener mListener;
    /**
     * Pointer ids of the tracked fingers, in touch order; tracking stops at two.
     */
    private List<Integer> mIds = new ArrayList<>();

    public ScalingGestureDetector(Context ctx, ScalerListener listener) {
        mListener = listener;
    }

    /**
     * Accepts the event only if each of the first min(tracked, present) pointer ids is a tracked
     * id. It then orders the positions so that the listener's index 0 follows mIds[0]; if pointer
     * index 0 carries the second id, the two points are swapped.
     */
    private boolean record(MotionEvent event) {
        final int ptrCount = event.getPointerCount();
        boolean ids_match = true;
        for (int i = 0, l=Math.min(mIds.size(), ptrCount); i < l; ++i) {
            final int id = event.getPointerId(i);
            if (!mIds.get(0).equals(id) && !mIds.get(1).equals(id)) {
                ids_match = false;
                break;
            }
        }

        if (ids_match) {
            final Vector2D[] pts = new Vector2D[] {
                    new Vector2D(event.getX(0), event.getY(0)),
                    ptrCount > 1 ? new Vector2D(event.getX(1), event.getY(1)) : null};
            // The Integer is unboxed here, so pointer id values are compared, not references.
            if (mIds.get(0) == event.getPointerId(0)){
                mListener.newMovement(pts[0], pts[1]);
            }
            else{
                mListener.newMovement(pts[1], pts[0]);
            }
            return true;
        }
        else {
            return false;
        }
    }

    private void reset() {
        mListener.reset();
        mIds.clear();
    }

    /**
     * Every branch returns true, so all touch events are consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Log.i(TAG, "scale down");
                // A new first finger always starts a fresh gesture, dropping any earlier ids and
                // points.
                reset();
                mIds.add(event.getPointerId(0));
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                Log.i(TAG, "scale pointer down");
                // Covers a missed ACTION_DOWN by taking pointer 0 as the first finger.
                if (mIds.size() == 0) {
                    reset();
                    mIds.add(event.getPointerId(0));
                }
                // Only pointer index 1 is considered, and once two ids are tracked, more fingers
                // are ignored.
                if (mIds.size() < 2 && event.getPointerCount() > 1) {
                    final int id = event.getPointerId(1);
                    if (! mIds.get(0).equals(id)) {
                        mIds.add(id);
                        Log.i(TAG, "scale pointer down. adding id");
                    }
                    else {
                        Log.i(TAG, "scale pointer down. not adding id");
                    }
                    // record() feeds both points, which sets mStarted, before onScaleBegin checks
                    // it.
                    if (record(event)) {
                        mListener.onScaleBegin();
                    }
                    else {
                        Log.e(TAG, "can't see how mIds.size<2 and more than one fingure is touching screen: " + event.getPointerCount());
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are used only while exactly two fingers are tracked.
                if (mIds.size() == 2) {
                    record(event);
                    mListener.scalePreview();
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                Log.i(TAG, "scale up or pointer up");
                // An up event's pointer count still includes the finger being lifted, so lifting
                // one of two fingers ends the gesture, but lifting one of three does not.
                if (mIds.size() == 2 && event.getPointerCount() <= 2) {
                    Log.i(TAG, "finishing scaling gesture");
                    mListener.onScaleEnd();
                    reset();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                Log.i(TAG, "scale cancel");
                // Cancel discards the gesture without onScaleEnd, so the transform is not changed.
                reset();
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
