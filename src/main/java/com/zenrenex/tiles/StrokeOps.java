/*
 * Keeps the in-memory stroke list for one tile in step with the database rows that store it, and
 * tracks which part of that list still needs drawing. Callers drive a stroke with startStroke,
 * then any number of augmentStroke calls, then endStroke. Each point gets the next ord, and a
 * change of colour or OB first inserts a NOP stroke that takes its own ord. Database writes are
 * only queued as ContentProviderOperations on the caller's list, while each in-memory change is
 * broadcast locally and wakes a thread waiting on this object. getStrokes hands out renderers for
 * the range not yet drawn, and deleteStrokes cuts both the list and the rows from a given ord.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.zenrenex.tiles.tables.AbstractStrokesTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.util.InvalidStateException;
import com.zenrenex.util.Log;

import java.util.List;

public class StrokeOps {
    private static final String TAG = StrokeOps.class.getName();

    /**
     * Action and extra keys are prefixed with the fully qualified class name; STROKES_CHANGED
     * carries ADDED_KEY, with START_KEY and END_KEY bounding the affected index range.
     */
    public static final String LAST_STROKE = TAG + ".last_stroke";
    public static final String REDRAW_NEEDED = TAG + ".redraw_needed";
    public static final String STROKES_CHANGED = TAG + ".strokes_changed";
    public static final String ADDED_KEY = TAG + ".added";
    public static final String START_KEY = TAG + ".start";
    public static final String END_KEY = TAG + ".end";

    private Path mCurrent;
    private StrokeProxy mStrokes;
    private final DisplayMetrics mMetrics;
    /**
     * mDrawStart is the first list index not yet handed to a renderer, and mDrawEnd is the last
     * index to draw, inclusive; -1 means there is nothing to draw.
     */
    private int mDrawStart = 0;
    private int mDrawEnd = -1;
    private String mTileId;
    /**
     * Ord for the next row; it grows as strokes are added, and deleteStrokes rewinds it to the
     * first deleted ord so later strokes reuse those ords.
     */
    private int mNextOrd;
    /**
     * Caller-owned list: every database write here is only appended to it, so no row changes until
     * the caller applies the list.
     */
    private List<ContentProviderOperation> mOps;
    private StrokesCache mCache;

    public StrokeOps(DisplayMetrics metrics, String tileId, int maxOrd, List<ImmutableStroke> strokes, List<ContentProviderOperation> ops, int bg) {
        mMetrics = metrics;
        mTileId = tileId;
        // The passed value is taken as the last ord already used. With maxOrd 7, the first new
        // row gets ord 8.
        mNextOrd = maxOrd + 1;
        mStrokes = new StrokeProxy(strokes);
        mOps = ops;
        mCache = new StrokesCache(bg);
    }

    /**
     * redraw sets it to true; setPending is its only other writer.
     */
    private volatile boolean mPending = false;

    /* Stroke operations */
    private synchronized void addStroke2VolatileState(Context context, ImmutableStroke drawn) {
        mStrokes.add(drawn);
        int numStrokes = mStrokes.size();
        mDrawEnd = numStrokes - 1;

        emitStrokesChange(context, true, mDrawEnd, numStrokes);
        redraw();
    }

    /**
     * Copies values so the caller's map is untouched, forces the tile id and the given ord onto
     * the copy, and queues an insert against the provider's upsert form of the table URI.
     */
    private void upsert(AbstractStrokesTable table, String tileId, int nextOrd, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(table.TILE_ID.s(), tileId);
        row.put(table.ORD.s(), nextOrd);
        ContentProviderOperation op = ContentProviderOperation.newInsert(Provider.UPSERT_ROOT.altUri(table.getUri())).withValues(row).build();
        mOps.add(op);
    }

    /**
     * The ORD put here is the stroke's own; upsert later overwrites it with the ord it is given.
     */
    private ContentValues strokeToContentValues(ImmutableStroke stroke) {
        ContentValues row = new ContentValues();
        row.put(StrokesTable.T.TILE_ID.s(), mTileId);
        row.put(StrokesTable.T.ORD.s(), stroke.getOrd());
        row.put(StrokesTable.T.X.s(), stroke.getX());
        row.put(StrokesTable.T.Y.s(), stroke.getY());
        row.put(StrokesTable.T.X_Y_CTRL.s(), stroke.getXYCtrls());
        row.put(StrokesTable.T.SCALE.s(), stroke.getScale());
        row.put(StrokesTable.T.FLAGS.s(), stroke.getFlags());
        return row;
    }

    /**
     * Returns the ord left for the stroke itself once any NOP rows have taken theirs. Both checks
     * compare with the stroke that was last on entry, because size is read once; on an empty list
     * both fire. With nextOrd 8 and only the colour changed, a NOP stroke row and a colour row are
     * queued at ord 8 and 9 is returned; if OB changed as well, its pair takes ord 9 and 10 is
     * returned.
     */
    private synchronized int setupColOb(Context context, int nextOrd, Stroke stroke) {
        int size = mStrokes.size();
        final Colour colour = stroke.getColour();
        final int ob = stroke.getOB();

        if (size == 0 || !mStrokes.get(size - 1).getColour().equals(colour)) {
            ContentValues colValues = new ContentValues();
            colValues.put(StrokeColsTable.T.COL_ID.s(), colour.getColId());

            ContentValues strokeValues = strokeToContentValues(stroke);
            // OR keeps the stroke's other flag bits and marks the queued row as a NOP.
            int flags = stroke.getFlags() | StrokesTable.NOP_FLAG;
            strokeValues.put(StrokesTable.T.FLAGS.s(), flags);

            upsert(StrokesTable.T, mTileId, nextOrd, strokeValues);
            upsert(StrokeColsTable.T, mTileId, nextOrd, colValues);
            Log.i(TAG, "new colour at " + nextOrd);

            // The NOP also enters the in-memory list under the same ord, so the list holds the
            // same sequence as the queued rows.
            addNopToVolatiles(context, mCurrent, stroke.setOrd(nextOrd));

            nextOrd++;
        }

        if (size == 0 || mStrokes.get(size - 1).getOB() != ob) {
            ContentValues obValues = new ContentValues();
            obValues.put(StrokeObsTable.T.OB.s(), ob);

            ContentValues strokeValues = strokeToContentValues(stroke);
            int flags = stroke.getFlags() | StrokesTable.NOP_FLAG;
            strokeValues.put(StrokesTable.T.FLAGS.s(), flags);

            upsert(StrokesTable.T, mTileId, nextOrd, strokeValues);
            upsert(StrokeObsTable.T, mTileId, nextOrd, obValues);
            Log.i(TAG, "new ob at " + nextOrd);

            addNopToVolatiles(context, mCurrent, stroke.setOrd(nextOrd));

            nextOrd++;
        }

        return nextOrd;
    }

    /**
     * Path.add may return null, in which case the in-memory list is left unchanged.
     */
    private synchronized void addStroke(Context context, Path path, Stroke stroke) throws InvalidStateException {
        ImmutableStroke addedStroke = path.add(stroke);
        if (addedStroke != null) {
            addStroke2VolatileState(context, addedStroke);
        }
    }

    private synchronized void addNopToVolatiles(Context context, Path path, ImmutableStroke stroke) {
        addStroke2VolatileState(context, stroke);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    private void emitStrokesChange(Context context, boolean added, int start, int end) {
        Intent intent = new Intent(STROKES_CHANGED);
        intent.putExtra(ADDED_KEY, added);
        intent.putExtra(START_KEY, start);
        intent.putExtra(END_KEY, end);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cleared by augmentStroke and set by endStroke; startStroke only logs when it is false and
     * still starts a new stroke.
     */
    private boolean ended = true;

    /**
     * A fresh Path replaces any unfinished one. The stroke is built with mNextOrd but gets its
     * final ord only after setupColOb has used ords for any NOP rows.
     */
    public synchronized void startStroke(Context context, final float x, final float y, final int scale, Brush brush) throws InvalidStateException {
        if (!ended) {
            Log.e(TAG, "startStroke without ending it first");
        }
        mCurrent = new Path(mTileId);
        Log.i(TAG, "setupColOb. possible new path starting at ord: " + mNextOrd);
        Stroke cmd = new Stroke(mNextOrd, x, y, scale, brush.opacity(), brush.size(), brush.col());
        mNextOrd = setupColOb(context, mNextOrd, cmd);
        addStroke(context, mCurrent, cmd.setOrd(mNextOrd++));
    }

    public synchronized void augmentStroke(Context context, final float xCtrl, final float yCtrl, final float x, final float y, final int scale, final int opacity, final int size, final Colour colour) throws InvalidStateException {
        ended = false;

        Stroke sd = new Stroke(mNextOrd, x, y, scale, opacity, size, colour, xCtrl, yCtrl);
        int nextOrd = setupColOb(context, mNextOrd, sd);
        // A different return means NOP rows were inserted in the middle of a stroke; this is only
        // logged, and the point still goes in with the advanced ord.
        if (nextOrd != mNextOrd) {
            Log.e(TAG, "mid-stroke change of colour or stroke");
        }
        mNextOrd = nextOrd;
        addStroke(context, mCurrent, sd.setOrd(mNextOrd++));
    }

    public synchronized void endStroke(Context context, final float xCtrl, final float yCtrl, final float x, final float y, final int scale, final int opacity, final int size, final Colour colour) throws InvalidStateException {

        Stroke sd = new Stroke(mNextOrd, x, y, scale, opacity, size, colour, xCtrl, yCtrl);
        sd = sd.setLast(true);
        int nextOrd = setupColOb(context, mNextOrd, sd);
        if (nextOrd != mNextOrd) {
            Log.e(TAG, "change of colour or stroke at end of stroke");
        }
        mNextOrd = nextOrd;
        addStroke(context, mCurrent, sd.setOrd(mNextOrd++));
        // The operations from finalise are queued after the point's own row, and the path's last
        // stroke, when present, is then added to the in-memory list too.
        mOps.addAll(mCurrent.finalise());
        ImmutableStroke lastStroke = mCurrent.getLastStroke();
        if (lastStroke != null) {
            addStroke2VolatileState(context, lastStroke);
        }
        ended = true;
    }

    /**
     * Acts only when the last remaining stroke is flagged last. It restarts drawing from index 0
     * and queues an update that gives the end-stroke flag to the highest-ord row of this tile
     * passing the mapped flag test, keeping the NOP flag when the in-memory stroke is a NOP. The
     * first two arguments bind the outer and inner tile ids, and the last two bind placeholders in
     * the mapped expression.
     */
    private void endLastStroke(Context context, boolean redrawNeeded) {
        int numStrokes = mStrokes.size();
        if (numStrokes > 0) {
            int end = numStrokes - 1;
            ImmutableStroke lastStroke = mStrokes.get(end);
            if (lastStroke.isLastStroke()) {
                redrawDrawn();
                int additionalFlags = lastStroke.isNOP() ? StrokesTable.NOP_FLAG : 0;

                // update the flags of the highest remaining stroke of this tile
                mOps.add(ContentProviderOperation.newUpdate(StrokesTable.T.getUri())
                        .withSelection(StrokesTable.T.TILE_ID + "=? AND " +
                                        StrokesTable.T.ORD + "=(SELECT MAX(inner." + StrokesTable.T.ORD + ") " +
                                        "FROM " + StrokesTable.T.getName() + " AS inner " +
                                        "WHERE " + "inner." + StrokesTable.T.TILE_ID + "=? AND (" +
                                        Provider.FLAG_MAPPER.map("inner." + StrokesTable.T.FLAGS.s()) + "))",

                                new String[]{
                                        mTileId,
                                        mTileId,
                                        Long.toString(1L),
                                        Long.toString(1L),
                                }
                        )
                        .withValue(StrokesTable.T.FLAGS.s(), StrokesTable.END_STROKE_FLAG | additionalFlags)
                        .build());
            } else if (lastStroke.isStartStroke()) {
                Log.e(TAG, "endLastStroke. shouldn't make a move an end stroke: " + Integer.toString(end));
            }
        }
    }

    /**
     * idx is a list index and must not be negative; an index at or past the end does nothing. Rows
     * with the ord of that stroke or higher are deleted from all three tables, and the next new
     * stroke reuses that ord. With 10 strokes and idx 6, indices 6 to 9 go and the broadcast
     * carries added false, start 6, end 10.
     */
    public synchronized void deleteStrokes(Context context, final int idx, boolean redrawNeeded) {
        if (idx >= numStrokes()) {
            return;
        }

        int startOrd = mStrokes.get(idx).getOrd();

        Log.i(TAG, "deleting from ord: " + startOrd);
        mNextOrd = startOrd;

        mOps.add(ContentProviderOperation.newDelete(StrokesTable.T.getUri())
                        .withSelection(StrokesTable.T.ORD + ">=? AND " + StrokesTable.T.TILE_ID + "=?", new String[]{
                                Integer.toString(startOrd),
                                mTileId,
                        })
                        .build()
        );

        mOps.add(ContentProviderOperation.newDelete(StrokeColsTable.T.getUri())
                        .withSelection(StrokeColsTable.T.ORD + ">=? AND " + StrokeColsTable.T.TILE_ID + "=?", new String[]{
                                Integer.toString(startOrd),
                                mTileId,
                        })
                        .build()
        );

        mOps.add(ContentProviderOperation.newDelete(StrokeObsTable.T.getUri())
                        .withSelection(StrokeObsTable.T.ORD + ">=? AND " + StrokeObsTable.T.TILE_ID + "=?", new String[]{
                                Integer.toString(startOrd),
                                mTileId,
                        })
                        .build()
        );

        int size = numStrokes();
        mStrokes.delete(idx);
        int nStrokes = numStrokes();

        // Keeps the inclusive draw end inside the shorter list, down to -1 when it is empty.
        if (mDrawEnd >= nStrokes) {
            mDrawEnd = nStrokes - 1;
        }

        endLastStroke(context, redrawNeeded);

        emitStrokesChange(context, false, idx, size);
    }


    /**
     * The argument is passed on as a list index, with redrawNeeded false.
     */
    public synchronized void deleteStrokes(Context context, final int ord) {
        this.deleteStrokes(context, ord, false);
    }

    public int ord() {
        return mNextOrd;
    }

    public synchronized int numStrokes() {
        return mStrokes.size();
    }

    public synchronized ImmutableStroke getStroke(final int idx) {
        return mStrokes.get(idx);
    }

    /**
     * Hands out the strokes from mDrawStart through mDrawEnd and then moves mDrawStart past them,
     * so the next call gets only later strokes: with mDrawStart 3 and mDrawEnd 4 it renders
     * indices 3 and 4 and leaves mDrawStart at 5. On a negative start or a null renderer it
     * returns null without advancing.
     */
    public synchronized Plotter<Bitmap, Canvas> getStrokes() {
        if (mDrawEnd >= mStrokes.size()) {
            Log.e(TAG, "getStrokes. mDrawEnd too large: " + mDrawEnd);
            mDrawEnd = mStrokes.size() - 1;
        }

        int start = mDrawStart;
        int end = mDrawEnd + 1;

        // start can pass end once the list has shrunk; drawing then restarts from index 0.
        if (start > end) {
            Log.e(TAG, "getStrokes. mDrawStart too small (redraw function should have assigned correct value): " + mDrawStart + " after: " + end);
            start = 0;
            mDrawStart = 0;
        }

        if (start < 0) {
            Log.e(TAG, "getStrokes with args. neg start: " + start);
            return null;
        }

        StrokesCache.Renderer renderer = mCache.renderer(mStrokes, start, mDrawEnd);
        if (renderer == null) {
            return null;
        }

        Plotter<Bitmap, Canvas> plotter =
                new BgPlotter(mMetrics, renderer);

        mDrawStart = end;
        return plotter;
    }

    /**
     * Resetting the cache together with mDrawStart makes the next getStrokes render from index 0.
     */
    public synchronized void redrawDrawn() {
        mDrawStart = 0;
        mCache.reset();
    }


    /**
     * If the new end lies before what was already handed out, drawing restarts from 0: with
     * mDrawStart 10 and newEnd 5, 6 is below 10, so the start resets.
     */
    public synchronized void redrawNewEnd(int newEnd) {
        if (newEnd + 1 < mDrawStart) {
            mDrawStart = 0;
        }
        mDrawEnd = newEnd;
    }

    /**
     * Resizes the cache and restarts drawing from index 0.
     */
    public synchronized void sizeChange(int height, int width, double scaledDensity) {
        mDrawStart = 0;
        mCache.setup(height, width, scaledDensity);
    }

    public synchronized boolean isPending() {
        return mPending;
    }

    public synchronized void setPending(boolean mPending) {
        this.mPending = mPending;
    }

    /**
     * notify needs this object's monitor, which synchronized provides, and it wakes only one
     * waiting thread.
     */
    public synchronized void redraw() {
        mPending = true;
        // wake a thread waiting on this object
        this.notify();
    }

    public synchronized void onDestroy() {
        mCache.onDestroy();
    }
}
