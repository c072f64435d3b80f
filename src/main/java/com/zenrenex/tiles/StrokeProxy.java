/*
 * Holds a private copy of a tile's strokes together with a sorted set of indices where segments
 * begin: index 0 and every start stroke. Appending and tail deletion keep the set in step, and
 * deletion re-marks the new last stroke as last. previousStartStroke finds the nearest segment
 * start at or before an index.
 */
package com.zenrenex.tiles;

import com.zenrenex.profile.ExclusiveTimeKeeper;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

class StrokeProxy {
    private static final String TAG = StrokeProxy.class.getName();

    private final List<ImmutableStroke> mStrokes;
    private final ExclusiveTimeKeeper mTimes = new ExclusiveTimeKeeper();
    /**
     * While the list is non-empty the set holds 0, so floor in previousStartStroke always finds a
     * value.
     */
    private NavigableSet<Integer> mIdx2Start = new TreeSet<Integer>();

    public StrokeProxy(List<ImmutableStroke> strokes) {
        Log.i(TAG, "initialising StrokeProxy with " + strokes.size() + " strokes");
        mStrokes = new ArrayList<ImmutableStroke>(strokes);

        // may not be the true start stroke. just the start of a segment of strokes
        mIdx2Start.add(0);
        int currIdx = 0;
        for (ImmutableStroke stroke : mStrokes) {
            if (stroke.isStartStroke()) {
                mIdx2Start.add(currIdx);
            }
            currIdx++;
        }
    }

    public int size() {
        return mStrokes.size();
    }

    public List<ImmutableStroke> getAll() {
        return slice(0, size());
    }

    /**
     * after is exclusive; bounds out of range give an empty list, and the result is a copy.
     */
    private List<ImmutableStroke> slice(int start, int after) {
        int nStrokes = mStrokes.size();
        if (start < 0 || start > nStrokes || after < 0 || after > nStrokes) {
            Log.e(TAG, "slice with args.iterator. out of range. start: " + start + " after: " + after + " size: " + nStrokes);
            return Collections.emptyList();
        }

        return new ArrayList<ImmutableStroke>(mStrokes.subList(start, after));
    }

    public void add(ImmutableStroke stroke) {
        mStrokes.add(stroke);

        final int currSize = mStrokes.size();
        if (stroke.isStartStroke() || currSize == 1) {
            mIdx2Start.add(currSize - 1);
        }
    }

    /**
     * Removes each stroke from idx to the end, working back from the tail; stored strokes must be
     * Stroke instances for the cast below.
     */
    public void delete(int idx) {
        Log.i(TAG, "deleted removing from: " + idx);

        int toRemove = mStrokes.size() - 1;
        while (toRemove >= idx) {
            mStrokes.remove(toRemove);
            toRemove--;
        }

        // delete all start strokes at or after this index
        Iterator<Integer> iter = mIdx2Start.tailSet(idx).iterator();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }

        int currSize = mStrokes.size();
        if (currSize > 0) {
            int end = currSize - 1;
            Stroke stroke = (Stroke) mStrokes.get(end);

            // A new last stroke that is a start stroke or the only stroke is recorded as a segment
            // start; it, or a last stroke that is mid-stroke, is replaced by what setLast(true)
            // returns.
            if (stroke.isStartStroke() || end == 0) {
                mIdx2Start.add(end);
                Stroke lastStroke = stroke.setLast(true);
                mStrokes.set(end, lastStroke);
            }

            if (stroke.isMidStroke()) {
                Stroke lastStroke = stroke.setLast(true);
                mStrokes.set(end, lastStroke);
            }
        }
    }

    public ImmutableStroke get(int i) {
        return mStrokes.get(i);
    }

    /**
     * Out-of-range indices give 0 or the size; otherwise the greatest recorded start at or below
     * i.
     */
    public int previousStartStroke(int i) {
        if (i < 0) return 0;
        if (i >= mStrokes.size()) return mStrokes.size();
        return mIdx2Start.floor(i);
    }
}
