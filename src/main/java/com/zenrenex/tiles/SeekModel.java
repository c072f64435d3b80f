/*
 * Keeps a playback cursor over the strokes of a StrokeOps, held only by weak reference, for undo,
 * redo, scrubbing and timed replay. The cursor mStrokePos runs from -1 (before any stroke) to
 * numStrokes - 1. While mInUse is false, updatePos pins the cursor to the newest stroke, so the
 * view follows live drawing. Most moves end in local broadcasts: REDRAW_NEEDED with the cursor,
 * PLAYING per replay step, STOPPED when replay ends and SEEK_SIZE_CHANGED when the stroke count
 * changes. The constructor registers for STROKES_CHANGED at once, and onPause and onResume
 * unregister and re-register that receiver across the host's lifecycle.
 */
package com.zenrenex.tiles;

import alt.android.os.CountDownTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.util.Log;

import java.lang.ref.WeakReference;

public class SeekModel {
    private static final String TAG = SeekModel.class.getName();
    public static final String SEEK_SIZE_CHANGED = TAG + ".seek_size_changed";
    public static final String PLAYING = TAG+".playing";
    public static final String STOPPED = TAG+".stopped";
    public static final String IN_USE = TAG+".in_use";
    private static final int MAX_FPS = 30;
    private Context mCtx;
    private CountDownTimer mTimer;
    private boolean mListening = false;
    /**
     * Starts at -1, which a stroke count never equals, so the first STROKES_CHANGED broadcast
     * always emits SEEK_SIZE_CHANGED.
     */
    private int mNumStrokes = -1;
    /**
     * True while the user or a replay holds the cursor away from the newest stroke; false lets
     * updatePos snap it to the end.
     */
    private boolean mInUse = false;
    private int mStrokePos;
    /**
     * Most methods read this first and return early, or return -1 or false, once the referent is
     * gone.
     */
    private WeakReference<StrokeOps> mPic;
    private BroadcastReceiver onStrokesChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StrokeOps pic = mPic.get();
            if (pic == null) {
                return;
            }
            int newNumStrokes = pic.numStrokes();
            // STROKES_CHANGED broadcasts that leave the count unchanged send nothing, so the seek
            // bar is resized only on a real change.
            if (newNumStrokes != mNumStrokes) {
                emitSeekSizeChange();
                mNumStrokes = newNumStrokes;
            }
        }
    };
    /**
     * Set only by justStop and never cleared, so isModifiable stays false until the first replay
     * stop, pause or onDestroy.
     */
    private boolean mAfterRender = false;
    private boolean mPlaying = false;

    private SeekModel(Context ctx, StrokeOps pic, int lastPos, boolean inUse) {
        mCtx = ctx;
        mPic = new WeakReference<StrokeOps>(pic);
        mStrokePos = lastPos;
        mInUse = inUse;
        // Registers the stroke-count receiver right away, so a built model listens before any host
        // onResume call; mListening keeps a later onResume from registering it twice.
        onResume();
    }

    private void updatePos() {
        StrokeOps pic = mPic.get();
        if (pic == null) {
            return;
        }
        // Only a model not in use follows the newest stroke; with 8 strokes and mInUse false the
        // cursor becomes 7.
        if (!mInUse) {
            mStrokePos = pic.numStrokes() - 1;
        }
    }

    public void backOne() {
        mInUse = true;
        // Steps down as far as -1, the state before the first stroke; at -1 it returns without a
        // redraw.
        if (mStrokePos < 0) {
            return;
        }
        mStrokePos--;
        emitRedraw();
    }

    public void forwardOne() {
        mInUse = true;
        if (mStrokePos >= getMax()) {
            return;
        }
        StrokeOps pic = mPic.get();
        if (pic == null) {
            return;
        }
        mStrokePos++;
        // One redo passes over a stroke flagged as a start stroke unless that stroke is the last:
        // from 2 with max 5 and stroke 3 a start stroke, the cursor lands on 4.
        if ((mStrokePos < getMax()) && pic.getStroke(mStrokePos).isStartStroke()) {
            ++mStrokePos;
        }
        emitRedraw();
    }

    public boolean committable() {
        StrokeOps pic = mPic.get();
        if (pic == null) {
            return false;
        }
        // True only when the cursor sits before the newest stroke, that is, when there are strokes
        // after it for commit to remove.
        return mInUse && (mStrokePos < pic.numStrokes() - 1);
    }

    public void commit(Context ctx, boolean force) {
        StrokeOps pic = mPic.get();
        if (pic == null) {
            Log.e(TAG, "no stroke ops");
            return;
        }

        if (committable() || force) {
            // Asks deleteStrokes to drop strokes from index mStrokePos + 1, the first one past the
            // cursor; force makes this happen even when not committable, and it is also passed on.
            pic.deleteStrokes(ctx, mStrokePos + 1, force);
        }
        // Cleared even when nothing was deleted, so the cursor goes back to following the newest
        // stroke.
        mInUse = false;
    }

    public void commit(Context ctx) {
        commit(ctx, false);
    }

    /**
     * just call if committable
     */
    public void discard() {
        if (committable()) {
            // Clearing mInUse before emitRedraw lets updatePos inside it snap the cursor back to
            // the newest stroke, which drops the preview without deleting anything.
            mInUse = false;
            emitRedraw();
        }
    }

    public int getMax() {
        StrokeOps pic = mPic.get();
        if (pic == null) {
            Log.e(TAG, "strokes undefined, max is -1 now");
            return -1;
        }
        return pic.numStrokes() - 1;
    }

    private void refresh() {
        // A cursor on the newest stroke leaves the model not in use; any other position keeps it
        // in use.
        mInUse = (mStrokePos != getMax());
        emitRedraw();
    }

    public void setPos(int pos) {
        mStrokePos = pos;
        refresh();
    }

    public int getPos() {
        updatePos();
        return mStrokePos;
    }

    private static float getPlayTime(int maxPlayTime, int numStrokes) {
        // maxPlayTime >> 3 is maxPlayTime / 8 for non-negative values; 25000 ms and 100 strokes
        // give ln(100) * 3125, about 14391 ms, so longer drawings replay longer, but only
        // logarithmically.
        return (float) Math.log(numStrokes) * (maxPlayTime >> 3);
    }

    public void play(int maxPlayTime) {
        mInUse = true;
        StrokeOps pic = mPic.get();
        if (pic == null) {
            return;
        }
        final int numStrokes = pic.numStrokes();
        if (numStrokes == 0) {
            endPlayback();
            return;
        }
        // Replay started at the newest stroke rewinds to stroke 0; otherwise it continues from the
        // current cursor.
        if (mStrokePos == getMax()) {
            mStrokePos = 0;
        }
        mPlaying = true;
        final int startStroke = mStrokePos;
        final int strokesToDraw = numStrokes - startStroke;
        // Example: 100 strokes with the cursor at 50 gives strokesToDraw 50, a factor of about
        // 14391 and playTime round(14391 * 50 / 100) = 7196 ms.
        float playTimeFactor = getPlayTime(maxPlayTime, numStrokes);
        // share of the total play time for the strokes still to draw
        final int playTime = Math.round(playTimeFactor * strokesToDraw / numStrokes);

        final long start = System.currentTimeMillis();
        final int secInMS = 1000;
        final int timeOfFrame = secInMS / MAX_FPS;
        // Ticks no faster than 30 per second (1000 / 30 = 33 ms) and no slower than one stroke per
        // tick; 7196 ms over 50 strokes gives max(33, 143) = 143 ms.
        final int timeIncrement =  Math.max(timeOfFrame, playTime/strokesToDraw);
        // The timer runs for twice playTime, so the tick that passes the last stroke normally ends
        // replay before the timer expires on its own.
        CountDownTimer t = new CountDownTimer(playTime * 2 , timeIncrement) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The position comes from wall-clock time since start, not from a tick count, so
                // late ticks skip strokes instead of slowing the replay.
                int pos = (int) (startStroke +
                        (System.currentTimeMillis() - start) * strokesToDraw / playTime);
                if (pos < numStrokes) {
                    // Broadcasts only when the stroke index actually changes.
                    if (pos != mStrokePos) {
                        mStrokePos = pos;
                        emitRedraw();
                        emitPlaying();
                    }
                } else {
                    mStrokePos = numStrokes - 1;

                    // Cancels the timer and calls onFinish directly, so replay ends as soon as the
                    // last stroke is reached.
                    cancel();
                    onFinish();
                    Log.i(TAG, "onTick. cancelling. pos: " + pos + " num: " + numStrokes);
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "onFinish");
                endPlayback();
                // setPos with the maximum makes refresh clear mInUse, so after replay the cursor
                // follows live drawing again.
                setPos(getMax());
            }
        };
        mTimer = t;
        t.start();
    }

    private void justStop() {
        mPlaying = false;
        mAfterRender = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void endPlayback() {
        emitStopped();
        justStop();
    }

    public void pause() {
        endPlayback();
        // Unlike stop, pause keeps the cursor where replay reached and stays in use unless that is
        // the newest stroke.
        mInUse = (mStrokePos != getMax());
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            // Calling onFinish by hand jumps the cursor to the newest stroke; with no timer
            // running nothing happens.
            mTimer.onFinish();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(StrokeOps.LAST_STROKE, mStrokePos);
            outState.putBoolean(IN_USE, mInUse);
        }
    }

    public static class SeekModelBuilder {
        /**
         * Defaults used when the bundle is null or lacks a key: cursor 0, not in use.
         */
        private int mStrokePos = 0;
        private boolean mInUse = false;

        public SeekModelBuilder(Bundle inState) {
            if (inState != null) {
                if (inState.containsKey(StrokeOps.LAST_STROKE)) {
                    mStrokePos = inState.getInt(StrokeOps.LAST_STROKE);
                }
                if (inState.containsKey(IN_USE)) {
                    mInUse = inState.getBoolean(IN_USE);
                }
            }
        }

        public SeekModel build(Context ctx, StrokeOps picture) {
            return new SeekModel(ctx, picture, mStrokePos, mInUse);
        }
    }

    public boolean isModifiable() {
        // True only once some replay has stopped and no replay is running.
        return mAfterRender && !mPlaying;
    }

    private void emitSeekSizeChange() {
        Intent i = new Intent(SEEK_SIZE_CHANGED);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    private void emitPlaying() {
        Intent i = new Intent(PLAYING);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }
    private void emitStopped() {
        Intent i = new Intent(STOPPED);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    private void emitRedraw() {
        // Syncs the cursor first so the LAST_STROKE extra matches what getPos would return.
        updatePos();
        Intent updateLastPos = new Intent(StrokeOps.REDRAW_NEEDED);
        updateLastPos.putExtra(StrokeOps.LAST_STROKE, mStrokePos);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(updateLastPos);
    }

    public void onPause() {
        if (mListening) {
            LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(onStrokesChange);
            mListening = false;
        }
    }

    public void onResume() {
        if (!mListening) {
            IntentFilter iff = new IntentFilter(
                    StrokeOps.STROKES_CHANGED);
            LocalBroadcastManager.getInstance(mCtx)
                    .registerReceiver(onStrokesChange, iff);
            mListening = true;
        }
    }

    public void onDestroy() {
        // Cancels any running timer without emitting STOPPED; the receiver stays registered until
        // onPause.
        justStop();
    }
}
