/*
 * Records, for each colour id, the stroke indices at which a run of that colour begins, and keeps
 * a reverse index from stroke to colour so that deletions can drop their records. It scans all
 * strokes when built, then follows STROKES_CHANGED broadcasts between onResume and onPause. For
 * each broadcast it adds or deletes the reported range, and it broadcasts EDITABILITY_CHANGE
 * whenever a record changes.
 */
package com.zenrenex.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.zenrenex.util.HashSetMultiMap;
import com.zenrenex.util.Log;
import com.zenrenex.util.MultiMap;
import com.zenrenex.util.Rtu;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Keeps a track of the colours that are used in a StrokeOps at the moment for a client and emits
 * {@link #EDITABILITY_CHANGE} intents to allow the client to respond to changes in which
 * {@link Colour} are in use.
 */
public class ColourTracker {
    private static final String TAG = ColourTracker.class.getName();
    public static final String EDITABILITY_CHANGE = TAG + ".editability_change";

    private MultiMap<String, Set<Integer>, Integer> mColStrokes;
    /**
     * Reverse of mColStrokes, keyed by stroke index, so del can find which colour's set holds a
     * deleted index.
     */
    private SparseArray<String> stroke2Col;

    private String mLastCol;

    /**
     * Held weakly; once the strokes are collected, scans and received broadcasts do nothing.
     */
    private WeakReference<StrokeOps> mStrokes;

    public ColourTracker(Context ctx, StrokeOps strokes) {
        mColStrokes = new HashSetMultiMap<String, Set<Integer>, Integer>();
        stroke2Col = new SparseArray<String>();
        mLastCol = null;

        mStrokes = new WeakReference<StrokeOps>(strokes);

        add(ctx, 0, strokes.numStrokes());
    }

    /**
     * Start strokes and NOPs are skipped without resetting mLastCol. So for colours A, A, B, A at
     * indices 0 to 3, only indices 0, 2 and 3 are recorded.
     */
    private void add(Context ctx, int start, int end) {
        StrokeOps strokes = mStrokes.get();
        if(strokes == null) return;

        boolean emit = false;
        for(int strokeIdx = start; strokeIdx < end; ++strokeIdx) {
            ImmutableStroke stroke = strokes.getStroke(strokeIdx);
            String stroke_col_id = stroke.getColour().getColId();
            // No need to re-add strokes of the same colours that follow one another or
            // colours that aren't used to draw lines.
            if(!stroke.isStartStroke() && !stroke.isNOP() &&
                    !Rtu.safeEq(stroke_col_id, mLastCol)) {
                emit = true;
                mColStrokes.addOne(stroke_col_id, strokeIdx);
                stroke2Col.put(strokeIdx, stroke_col_id);
                mLastCol = stroke_col_id;
            }
        }

        if(emit) emitEditabilityChange(ctx);
    }

    /**
     * Clearing mLastCol makes the next added stroke start a new record, even if its colour matches
     * the last run.
     */
    private void del(Context ctx, int start, int end) {
        boolean emit = false;
        if(start < end) {
            mLastCol = null;

            // Only the records of the deleted strokes go; a run that starts before start keeps
            // its record.
            for(int strokeIdx = start; strokeIdx < end; ++strokeIdx) {
                String stroke_col_id = stroke2Col.get(strokeIdx);
                if(stroke_col_id != null) {
                    emit = true;
                    mColStrokes.get(stroke_col_id).remove(strokeIdx);
                    stroke2Col.remove(strokeIdx);
                }
            }
        }

        if(emit) emitEditabilityChange(ctx);
    }

    public boolean inUse(Colour col) {
        return mColStrokes.containsOne(col.getColId());
    }

    // ------------------ LIFECYCLE MANAGEMENT ---------------------------------------------------

    public void onPause(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onStrokesChange);
    }

    /**
     * Registration lasts until onPause, so the tracker misses stroke changes while paused.
     */
    public void onResume(Context ctx) {
        IntentFilter f = new IntentFilter(StrokeOps.STROKES_CHANGED);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(
                onStrokesChange, f);
    }

    // ------------------- USEABILITY EMMITER ----------------------------------------------------

    private Intent mEditabilityIntent = new Intent(EDITABILITY_CHANGE);
    /**
     * Sends the single shared intent, which carries no extras.
     */
    private void emitEditabilityChange(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(mEditabilityIntent);
    }

    private BroadcastReceiver onStrokesChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            StrokeOps strokes = mStrokes.get();
            if(strokes == null) return;

            // Missing extras fall back to defaults. An add rescans from 0 to the current count,
            // while a delete gets a start equal to the count and an end of 0, which del treats as
            // an empty range.
            boolean added = true;
            if(intent.hasExtra(StrokeOps.ADDED_KEY))
                added = intent.getBooleanExtra(StrokeOps.ADDED_KEY, true);
            else Log.e(TAG, "onReceive. added key missing");
            int start = added ? 0 : strokes.numStrokes();
            if(intent.hasExtra(StrokeOps.START_KEY))
                start = intent.getIntExtra(StrokeOps.START_KEY, start);
            else Log.e(TAG, "onReceive. start key missing");
            int end = added ? strokes.numStrokes() : 0;
            if(intent.hasExtra(StrokeOps.END_KEY))
                end = intent.getIntExtra(StrokeOps.END_KEY, end);
            else Log.e(TAG, "onReceive. end key missing");

            if(added) add(ctx, start, end);
            else del(ctx, start, end);
        }

    };
}
