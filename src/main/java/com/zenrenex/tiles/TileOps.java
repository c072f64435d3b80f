/*
 * Holds the editing state of one tile and queues every change to it as content provider
 * operations, which callers fetch through ops(boolean) and apply elsewhere. The nested Loader runs
 * as a background task: it either builds a new tile by queuing inserts for its picture, tile,
 * lock, sync origin and default colours, or reads an existing tile's row, palette and strokes
 * inside a provider transaction. It then returns a Runner that builds a TileOps from those fields
 * and hands it to the activity's onLoad. Once built, TileOps keeps its palette list, id map and
 * index cache in step as colours change. Strokes go through the StrokeOps it owns, which gets the
 * same pending operation list. The two finish tasks start a background sync and end the foreground
 * transaction that the Loader began.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.render.CFileRenderEngine;
import com.zenrenex.tiles.render.Vector2D;
import com.zenrenex.tiles.server_interface.TileSelectorCheckOutable;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.server_interface.TileTabCheckOutable;
import com.zenrenex.tiles.sync.SyncStateMachine;
import com.zenrenex.tiles.tables.ClientFgTransactionProgress;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.PicsTilesJoin;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Ii;
import com.zenrenex.util.InvalidStateException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TileOps {
    private static final String TAG = TileOps.class.getName();

    /**
     * DEFAULT_COLOUR heads the default palette, so initColours picks it as the selected colour of
     * every new tile.
     */
    private static final int DEFAULT_COLOUR;
    private static final int DEFAULT_COLOUR_2;
    /**
     * Seeded into each new tile in this order; index 0 here becomes palette ORD 0 because
     * addColour uses the list size as the ORD.
     */
    private static final List<Integer> DEFAULT_COLS;

    static {
        DEFAULT_COLOUR = 0xff000000;
        DEFAULT_COLOUR_2 = 0xffffffff;
        DEFAULT_COLS = new ArrayList<>();
        DEFAULT_COLS.add(DEFAULT_COLOUR);
        DEFAULT_COLS.add(DEFAULT_COLOUR_2);
        DEFAULT_COLS.add(0xffff0000);
        DEFAULT_COLS.add(0xff00ff00);
        DEFAULT_COLS.add(0xff0000ff);
    }

    /**
     * Fixed scale passed to StrokeOps with every stroke start, augment and end call.
     */
    private final int mScale = 1;
    /**
     * Loader instance number under which the foreground transaction was started; createdInst()
     * exposes it.
     */
    private final int mCreatedInst;
    private int mOpacity = 255;
    private int mBrushSize = 12;

    private final Bailiff mBailiff;

    private String mTileId;
    private String mTitle;
    private Vector2D mDims;
    private final StrokeOps mStrokes;
    private ColourTracker mColTracker;
    private Vector2D mOffset;
    private float mMagFactor;

    /**
     * Pending, unapplied provider operations for this tile. setSaved clears them, and the same
     * list is handed to StrokeOps so stroke edits queue alongside palette and title edits.
     */
    private List<ContentProviderOperation> mOps = new OpsList();
    private boolean mModifiable;
    /**
     * Colour id to Colour for the palette; kept in step with mCols by addCol, delCol and setCol so
     * strokes and the selection can resolve ids.
     */
    private Map<String, Colour> mColDict = new HashMap<>();
    /**
     * Palette in ORD order; a colour's index here is its logical index and matches the ORD value
     * stored in PicColsTable.
     */
    private List<Colour> mCols = new ArrayList<>();
    /**
     * Lazy cache from colour id to index in mCols, rebuilt by getSelectedCol whenever the cached
     * entry no longer matches.
     */
    private Map<String, Integer> mCol2Idx = new HashMap<>();
    private String mSelectedColour;
    private String mPicId;
    private String mPubId;
    private boolean mListening = false;
    /**
     * Set by startStroke and cleared by endStroke; augmentStroke and endStroke do nothing while it
     * is false.
     */
    private boolean mStroking = false;
    private boolean mThumbnailExists = false;

    /**
     * Background task that prepares all the data a TileOps needs and returns a Runner that builds
     * it and passes it to the activity. Which constructor was used decides the path: the first one
     * makes a new tile (mLoading false), the second loads a stored tile (mLoading true).
     */
    public static class Loader<A extends Activity & PicOpsLoaded>
            extends CtxTask<A, ThreadsService> {
        private static final String TAG = Loader.class.getName();
        /**
         * Inserts queued for a new tile. They are not applied here; the Runner passes them into
         * the TileOps, which returns them through ops(boolean).
         */
        private List<ContentProviderOperation> mOps = new OpsList();
        private String mUserId = null;

        private boolean mThumbnailExists = false;
        private String mTileId = "";
        private String mPicId;
        private String mPubId = null;
        /**
         * A new tile is titled with the current date and time as text; a stored tile overwrites
         * this from its row.
         */
        private String mTitle = new Date().toString();
        private Vector2D mDims = null;
        private Ii<Integer, Integer> mPos = null;
        private List<Colour> mCols = new ArrayList<>();
        private Map<String, Colour> mColDict = new HashMap<>();
        private String mSelectedColour = null;
        private int mBrushSize = 12;
        private int mOpacity = 255;
        private List<ImmutableStroke> mStrokes = new ArrayList<>();
        /**
         * Highest stroke ORD seen while loading, or -1 when no stroke rows were read; passed to
         * StrokeOps as its starting order.
         */
        int mMaxOrd = -1;
        /**
         * Extra inserts, supplied by the caller, that create the new tile's thumbnail row; they
         * are queued after the tile's own inserts.
         */
        private final List<ContentProviderOperation> mCreateThumbnailRowOps;
        private int mBg;
        private Vector2D mOffset;
        private float mMagFactor;
        private boolean mModifiable = false;
        private Context mCtx;
        private boolean mLoading = false;
        /**
         * Counter shared by all loaders; each ctxWork pre-increments it, so the first transaction
         * is numbered 1.
         */
        private static int Instance = 0;

        // New
        public Loader(
                Context ctx,
                String userId,
                String tileId,
                Vector2D tileDims,
                int bg,
                Vector2D offset,
                float magFactor,
                List<ContentProviderOperation> createThumbnailRowOps
        ) {
            // New-tile constructor: no provider reads happen, the picture gets a fresh stripped
            // UUID, and the offset is copied into a new Vector2D so later changes to the caller's
            // vector do not reach this loader.
            mCtx = ctx;
            mUserId = userId;
            mTileId = tileId;
            mPicId = Rtu.strippedUuidV4();
            mDims = tileDims;
            mLoading = false;
            mBg = bg;
            mOffset = new Vector2D(offset.x(), offset.y());
            mMagFactor = magFactor;
            mCreateThumbnailRowOps = new ArrayList<>(createThumbnailRowOps);
        }

        /**
         * Load constructor: only the tile id is known, and the rest comes from the provider in
         * ctxWork. The user id stays null and no thumbnail inserts are queued.
         */
        public Loader(Context context, String tileId, int bg, Vector2D offset, float magFactor) {
            mCtx = context;
            mTileId = tileId;
            mLoading = true;
            mBg = bg;
            mOffset = new Vector2D(offset.x(), offset.y());
            mMagFactor = magFactor;
            mCreateThumbnailRowOps = new ArrayList<>();
        }

        /**
         * Reads the tile's joined picture and tile row and fills the id, pub id, title, picture
         * id, dimensions, position and writability fields. Returns null on success or an error
         * Runner when the query gives no cursor or no rows.
         */
        private Runner<A> loadPicsTiles(ContentResolver cr, String installId) {
            Runner<A> errRunner = null;
            Cursor c = null;
            try {
                c = cr.query(PicsTilesJoin.T.getUri(),
                        PicsTilesJoin.T.getAllProj(),
                        PicsTilesJoin.T.TILE_ID.q() + "=?",
                        new String[]{mTileId},
                        null);
                if (c == null) {
                    errRunner = Rtu.workError(TAG, R.string.failed_to_read_tile);
                } else {
                    // Only the first matching row is read; any further rows for the same tile id
                    // are ignored.
                    if (!c.moveToFirst()) {
                        errRunner = Rtu.workError(TAG, R.string.failed_to_query_tile);
                    } else {
                        mTileId = c.getString(c.getColumnIndex(PicsTilesJoin.T.TILE_ID.s()));
                        mPubId = c.getString(c.getColumnIndex(PicsTilesJoin.T.PUB_ID.s()));
                        mTitle = c.getString(c.getColumnIndex(PicsTilesJoin.T.TITLE.s()));
                        mPicId = c.getString(c.getColumnIndex(PicsTilesJoin.T.PIC_ID.s()));
                        mDims = new Vector2D(
                                c.getInt(c.getColumnIndex(PicsTilesJoin.T.TILE_WIDTH.s())),
                                c.getInt(c.getColumnIndex(PicsTilesJoin.T.TILE_HEIGHT.s()))
                        );
                        // The tile is writable here only when its WRITER column equals this
                        // install's id, so a tile last written by another install loads as not
                        // checked out.
                        mModifiable =
                                Rtu.safeEq(
                                c.getString(c.getColumnIndex(PicsTilesJoin.T.WRITER.s())),
                                                      installId
                                                      );
                        mPos = new Ii<>(
                                c.getInt(c.getColumnIndex(PicsTilesJoin.T.X.s())),
                                c.getInt(c.getColumnIndex(PicsTilesJoin.T.Y.s()))
                        );
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return errRunner;
        }

        /**
         * Fills mCols in ORD order and mColDict by colour id. An empty result leaves the palette
         * empty without an error; only a missing cursor is an error.
         */
        private Runner<A> loadColours(final ContentResolver cr) {
            Runner<A> errRunner = null;
            Cursor c = null;
            try {
                c = cr.query(
                        PicColsTable.T.getUri(),
                        PicColsTable.T.getAllProj(),
                        PicColsTable.T.TILE_ID + "=?",
                        new String[]{mTileId},
                        PicColsTable.T.ORD.s());
                if (c == null) {
                    errRunner = Rtu.workError(TAG, R.string.failed_to_read_pic_cols);
                } else {
                    if (c.moveToFirst()) {
                        do {
                            Colour col = new Colour(
                                    c.getString(c.getColumnIndex(PicColsTable.T.PIC_COLS_ID.s())),
                                    c.getInt(c.getColumnIndex(PicColsTable.T.COLOUR.s())),
                                    c.getInt(c.getColumnIndex(PicColsTable.T.FLAGS.s()))
                            );
                            mCols.add(col);
                            mColDict.put(col.getColId(), col);
                        } while (c.moveToNext());
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return errRunner;
        }

        /**
         * Rebuilds the stroke list by merging three cursors all sorted by ORD: stroke points,
         * stroke colour changes and stroke ob changes. A colour or ob row takes effect at its ORD
         * and stays in force for later strokes until the next row of that kind. If the colour or
         * ob cursor is missing or empty, no strokes are loaded and no error is returned.
         */
        private Runner<A> loadStrokes(final ContentResolver cr) {
            Runner<A> errRunner = null;
            final Cursor c = cr.query(StrokesTable.T.getUri(),
                    StrokesTable.T.getAllProj(),
                    StrokesTable.T.TILE_ID + "=?",
                    new String[]{mTileId},
                    StrokesTable.T.ORD.s());
            try {
                if (c == null) {
                    errRunner = Rtu.workError(TAG, R.string.failed_to_read_strokes);
                } else {
                    // With no stroke rows nothing else is queried, mStrokes stays empty and
                    // mMaxOrd stays -1.
                    if (c.moveToFirst()) {
                        final int xIdx = c.getColumnIndex(StrokesTable.T.X.s());
                        final int yIdx = c.getColumnIndex(StrokesTable.T.Y.s());
                        final int xyCtrlIdx = c.getColumnIndex(StrokesTable.T.X_Y_CTRL.s());
                        final int scaleIdx = c.getColumnIndex(StrokesTable.T.SCALE.s());
                        final int flagsIdx = c.getColumnIndex(StrokesTable.T.FLAGS.s());
                        final int ordIdx = c.getColumnIndex(StrokesTable.T.ORD.s());
                        Cursor colCursor = null;
                        try {
                            colCursor = cr.query(StrokeColsTable.T.getUri(),
                                    StrokeColsTable.T.getAllProj(),
                                    StrokeColsTable.T.TILE_ID + "=?",
                                    new String[]{mTileId},
                                    StrokeColsTable.T.ORD.s());
                            // A missing or empty colour-change cursor leaves mStrokes empty
                            // without reporting an error.
                            if (colCursor == null) {
                            } else {
                                if (!colCursor.moveToFirst()) {
                                } else {
                                    final int colIdIdx = colCursor.getColumnIndex(StrokeColsTable.T.COL_ID.s());
                                    final int colOrdIdx = colCursor.getColumnIndex(StrokeColsTable.T.ORD.s());
                                    int colOrd = colCursor.getInt(colOrdIdx);
                                    int lastColOrd = -1;
                                    // The first colour change must sit at ORD 0 so that every
                                    // stroke, the first included, has a colour to take.
                                    if (colOrd != 0) {
                                        return Rtu.workError(TAG, R.string.failed_to_read_stroke_col_row);
                                    }
                                    String colId = colCursor.getString(colIdIdx);
                                    // When the colour cursor is used up, colOrd becomes
                                    // Integer.MAX_VALUE so the advance loop below never runs
                                    // again.
                                    boolean eofColOrd = false;

                                    Cursor obCursor = null;
                                    try {
                                        obCursor =
                                                cr.query(
                                                        StrokeObsTable.T.getUri(),
                                                        StrokeObsTable.T.getAllProj(),
                                                        StrokeObsTable.T.TILE_ID + "=?",
                                                        new String[]{mTileId},
                                                        StrokeObsTable.T.ORD.s());
                                        // As with colours, a missing or empty ob cursor loads no
                                        // strokes and reports no error.
                                        if (obCursor == null) {
                                        } else {
                                            if (!obCursor.moveToFirst()) {
                                            } else {
                                                final int obIdx = obCursor.getColumnIndex(StrokeObsTable.T.OB.s());
                                                final int obOrdIdx =
                                                        obCursor.getColumnIndex(StrokeObsTable.T.ORD.s());

                                                int obOrd = obCursor.getInt(obOrdIdx);
                                                int lastObOrd = -1;
                                                // The first ob row must be at ORD 1, so a stroke at
                                                // ORD 0 never has an ob and is skipped by the check
                                                // further down.
                                                if (obOrd != 1) {
                                                    return Rtu.workError(TAG, R.string.failed_to_read_stroke_ob_row);
                                                }
                                                int ob = obCursor.getInt(obIdx);
                                                boolean eofObOrd = false;

                                                // Empty options mark that no colour or ob row has
                                                // yet taken effect; each advance loop fills them
                                                // with the latest row whose ORD is at or below the
                                                // current stroke.
                                                Option<String> colOpt = new Option<>();
                                                Option<Integer> obOpt = new Option<>();
                                                do {
                                                    final int x = c.getInt(xIdx);
                                                    final int y = c.getInt(yIdx);
                                                    final int ctrl = c.getInt(xyCtrlIdx);
                                                    final int scale = c.getInt(scaleIdx);
                                                    final int order = c.getInt(ordIdx);
                                                    // Both flag bits come from the same FLAGS column:
                                                    // one ends a stroke and the other marks the point as
                                                    // a no-op.
                                                    final boolean last = (c.getInt(flagsIdx) & StrokesTable.END_STROKE_FLAG) > 0;
                                                    final boolean nop = (c.getInt(flagsIdx) & StrokesTable.NOP_FLAG) > 0;
                                                    // A null X_Y_CTRL column means the point has no
                                                    // control value, so the shorter Stroke constructor
                                                    // is used for it.
                                                    final boolean hasxyCtrl = !c.isNull(xyCtrlIdx);

                                                    // Because stroke rows arrive in ascending ORD, the
                                                    // last value written here is the highest order.
                                                    mMaxOrd = order;

                                                    // Consumes every colour row with ORD at or below
                                                    // this stroke's order and keeps the last one. For
                                                    // example, with colour rows at ORD 0 (A) and 5 (B),
                                                    // strokes 0 to 4 take A, and at stroke 5 the loop
                                                    // reads B and then hits the end of the cursor.
                                                    while (!eofColOrd && colOrd <= order) {
                                                        colOpt = new Option<>(colId);
                                                        if (!colCursor.moveToNext()) {
                                                            eofColOrd = true;
                                                            colOrd = Integer.MAX_VALUE;
                                                        } else {
                                                            colOrd = colCursor.getInt(colOrdIdx);
                                                            colId = colCursor.getString(colIdIdx);
                                                        }
                                                    }

                                                    if (colOrd != lastColOrd) {
                                                        Log.i(TAG, "new col ord: " + colOrd);
                                                        lastColOrd = colOrd;
                                                    }

                                                    // Same merge for ob rows. With rows at ORD 1 and 4,
                                                    // stroke 0 has no ob yet, strokes 1 to 3 take the
                                                    // first value and strokes 4 and later take the
                                                    // second.
                                                    while (!eofObOrd && obOrd <= order) {
                                                        obOpt = new Option<>(ob);
                                                        if (!obCursor.moveToNext()) {
                                                            eofObOrd = true;
                                                            obOrd = Integer.MAX_VALUE;
                                                        } else {
                                                            obOrd = obCursor.getInt(obOrdIdx);
                                                            ob = obCursor.getInt(obIdx);
                                                        }
                                                    }

                                                    if (obOrd != lastObOrd) {
                                                        Log.i(TAG, "new ob ord: " + obOrd);
                                                        lastObOrd = obOrd;
                                                    }

                                                    // A stroke is kept only once both a colour and an ob
                                                    // have taken effect; rows before that point are
                                                    // dropped without an error.
                                                    if (!colOpt.hasVal() || !obOpt.hasVal()) {
                                                        // ignore
                                                    } else {
                                                        // The colour is resolved through mColDict, which
                                                        // loadColours has already filled, so the palette
                                                        // must be loaded before the strokes.
                                                        mStrokes.add(hasxyCtrl ?
                                                                new Stroke(order, x, y, scale, obOpt.val(), mColDict.get(colOpt.val()), ctrl)
                                                                        .setLast(last)
                                                                        .setNop(nop) :
                                                                new Stroke(order, x, y, scale, obOpt.val(), mColDict.get(colOpt.val()))
                                                                        .setLast(last)
                                                                        .setNop(nop)
                                                        );
                                                    }
                                                } while (c.moveToNext());

                                                for (ImmutableStroke stroke : mStrokes) {
                                                    Log.i(TAG, "Loaded: " + stroke.toString());
                                                }
                                            }
                                        }
                                    } finally {
                                        if (obCursor != null) {
                                            obCursor.close();
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (colCursor != null) {
                                colCursor.close();
                            }
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return errRunner;
        }

        /**
         * Runs off the UI thread and starts a foreground transaction operation numbered with this
         * loader's instance. A new tile only queues inserts. A stored tile is read inside one
         * provider transaction. Any thrown error ends the operation before it propagates. On
         * success it returns a Runner holding the results, and the operation stays open.
         */
        @Override
        public Runner<A> ctxWork(WorkService<ThreadsService> svc) {
            final ContentResolver cr = svc.getContentResolver();
            final TilesPrefs prefs = new TilesPrefs(mCtx);
            final String installId = prefs.getString(TilesPrefs.INSTALL_ID);
            final int extantInst = ++Loader.Instance;
            ClientFgTransactionProgress.SINGLETON.startOperation(TAG, extantInst);
            try {
                if (!mLoading) {
                    // initColours runs first because initPicsTiles records the id of the colour it
                    // selects.
                    Runner<A> errRunner = initPicsTiles(cr, initColours(cr));
                    if (errRunner != null) {
                        return errRunner;
                    }
                } else {
                    Runner<A> errRunner = null;
                    // The thumbnail check and the tile, colour and stroke reads share one provider
                    // transaction. setTransactionSuccessful is reached only when all of them
                    // succeed, and endTransaction always runs in the finally.
                    Provider.beginTransaction();
                    try {
                        Log.i(TAG, "starting load");
                        Cursor c = null;
                        try {
                            c = cr.query(ThumbnailsTable.T.getUri(),
                                    new String[]{ThumbnailsTable.T.MODIFIED.s()},
                                    ThumbnailsTable.T.TILE_ID.q() + "=?",
                                    new String[]{mTileId}, null
                                        );
                            if (c == null) {
                                errRunner = Rtu.workError(TAG, R.string.failed_to_read_tile);
                                return errRunner;
                            } else if (c.moveToFirst()) {
                                mThumbnailExists = true;
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        // The order matters: loadPicsTiles may replace mTileId, and loadStrokes
                        // looks up colours in the dictionary that loadColours fills.
                        errRunner = loadPicsTiles(cr, installId);
                        if (errRunner != null) {
                            return errRunner;
                        }
                        Log.i(TAG, "loaded picsTiles");
                        errRunner = loadColours(cr);
                        if (errRunner != null) {
                            return errRunner;
                        }
                        Log.i(TAG, "loaded colours");
                        errRunner = loadStrokes(cr);
                        if (errRunner != null) {
                            return errRunner;
                        }
                        Log.i(TAG, "loaded strokes");
                        // When the feature is enabled, the loaded strokes are also written through
                        // a CFileRenderEngine to a file in the public Downloads directory.
                        // Failures there are only logged and do not stop the load.
                        if (Features.SAVE_STROKES.isEnabled()) {
                            Log.i(TAG, "starting export");
                            try {
                                File destDir = Environment
                                        .getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS
                                        );
                                if (!destDir.exists()) {
                                    destDir.mkdirs();
                                }
                                if (destDir.exists()) {
                                    Plotter<Void, Void> plotter =
                                            new Plotter<Void, Void>(mStrokes, new Plotter.DrawState(0));
                                    // The engine is 640 by 480 and is closed by try-with-resources
                                    // even if plotting throws.
                                    try (CFileRenderEngine engine =
                                                 new CFileRenderEngine(new File(destDir, "test_render.c"), 640, 480)) {
                                        // The source and destination both return null and the
                                        // transform uses a zero offset and magnification 1, so
                                        // strokes are plotted at their stored coordinates.
                                        plotter.plot(
                                                new DrawingSrcAndDst<Void, Void>() {
                                                    @Override
                                                    public Void src() {
                                                        return null;
                                                    }

                                                    @Override
                                                    public Void dst() {
                                                        return null;
                                                    }
                                                },
                                                engine,
                                                new TransformToScreen(new Vector2D(0.0F, 0.0F), 1.0F));
                                    }
                                } else {
                                    Log.e(TAG, "failed to find dest directory: " + destDir
                                            .toString());
                                }
                            } catch (IOException e) {
                                Log.e(TAG, e);
                            }
                            Log.i(TAG, "finished export");
                        }
                        Provider.setTransactionSuccessful();
                    } finally {
                        Provider.endTransaction();
                    }
                }
            } catch (Throwable e) {
                // On success the operation is ended later by FinishClientFgTransactionTask
                ClientFgTransactionProgress.SINGLETON.endOperation(TAG, extantInst);
                // Rethrowing after ending the operation keeps a failed load from leaving the
                // transaction progress open.
                throw e;
            }

            // The Runner copies the loader's fields into its own final fields when it is created.
            // The lists, map and ops refer to the same objects as the loader's fields; they are
            // not copies.
            return new Runner<A>() {
                private final int createdInst = extantInst;
                private final Context ctx = mCtx;
                private final String pId = mPicId;
                private final String iId = installId;
                private final String pubId = mPubId;
                private final String tId = mTileId;
                private final String tl = mTitle;
                private final Vector2D dims = mDims;
                private final String selCol = mSelectedColour;
                private final int bs = mBrushSize;
                private final int opacity = mOpacity;
                public final List<Colour> colours = mCols;
                public final Map<String, Colour> colDict = mColDict;
                public final int maxOrd = mMaxOrd;
                public final List<ImmutableStroke> strokes = mStrokes;
                public final int bg = mBg;
                private final List<ContentProviderOperation> ops = mOps;
                private final Vector2D offset = mOffset;
                private final float magFactor = mMagFactor;
                private final boolean modifiable = mModifiable;
                private final boolean thumbnailExists = mThumbnailExists;

                @Override
                public void run(A activity) {
                    Log.i(TAG, "Loader.run");
                    final TileOps tileOps =
                            new TileOps(
                                    ctx,
                                    iId,
                                    this.ops,
                                    pId,
                                    pubId,
                                    tId,
                                    tl,
                                    dims,
                                    selCol,
                                    bs,
                                    opacity,
                                    colours,
                                    colDict,
                                    maxOrd,
                                    strokes,
                                    bg,
                                    offset,
                                    magFactor,
                                    modifiable,
                                    thumbnailExists,
                                    createdInst
                            );
                    // The activity gets a TileOps that is already resumed, because the TileOps
                    // constructor calls onResume.
                    activity.onLoad(tileOps);
                }
            };
        }

        /**
         * Queues, in order, inserts for the picture row, the tile row, a lock row keyed by the
         * tile id and a sync origin row, then the caller's thumbnail inserts. It also marks the
         * tile writable. Nothing is written to the provider here, and the shown path always
         * returns null.
         */
        private Runner<A> initPicsTiles(ContentResolver cr, String selectedColour) {
            Runner<A> errRunner = null;
            // A newly created tile starts checked out, so editable() depends only on whether it is
            // published.
            mModifiable = true;
            {
                ContentValues values = new ContentValues();
                values.put(PicsTable.T.PIC_ID.s(), mPicId);
                values.put(PicsTable.T.TILE_WIDTH.s(), mDims.x());
                values.put(PicsTable.T.TILE_HEIGHT.s(), mDims.y());
                ContentProviderOperation op = ContentProviderOperation
                        .newInsert(PicsTable.T.getUri())
                        .withValues(values)
                        .build();
                mOps.add(op);
            }

            mSelectedColour = selectedColour;
            {
                ContentValues values = new ContentValues();
                values.put(TilesTable.T.PIC_ID.s(), mPicId);
                values.put(TilesTable.T.TILE_ID.s(), mTileId);
                values.put(TilesTable.T.USER_ID.s(), mUserId);
                values.put(TilesTable.T.TITLE.s(), mTitle);
                // New tiles are placed at position 0, 0.
                values.put(TilesTable.T.X.s(), 0);
                values.put(TilesTable.T.Y.s(), 0);
                ContentProviderOperation op = ContentProviderOperation
                        .newInsert(TilesTable.T.getUri())
                        .withValues(values)
                        .build();
                mOps.add(op);
            }

            {
                // The lock row records that this user holds the tile, using the tiles table name
                // to say what kind of row the UUID refers to.
                ContentValues values = new ContentValues();
                values.put(LocksTable.T.UUID.s(), mTileId);
                values.put(LocksTable.T.USER_ID.s(), mUserId);
                values.put(LocksTable.T.TAB_NAME.s(), TilesTable.T.getName());
                ContentProviderOperation op = ContentProviderOperation
                        .newInsert(LocksTable.T.getUri())
                        .withValues(values)
                        .build();
                mOps.add(op);
            }

            {
                ContentValues values = new ContentValues();
                values.put(SyncOriginTable.T.UUID.s(), mTileId);
                ContentProviderOperation op = ContentProviderOperation
                        .newInsert(SyncOriginTable.T.getUri())
                        .withValues(values)
                        .build();
                mOps.add(op);
            }

            // The thumbnail inserts go last, after the tile row they belong to.
            mOps.addAll(mCreateThumbnailRowOps);

            return errRunner;
        }

        /**
         * Adds each default colour under a fresh stripped UUID through addColour, which queues its
         * insert with ORD equal to its index, and records it in mColDict. Returns the id of the
         * first colour added, which becomes the selected colour.
         */
        private String initColours(ContentResolver cr) {
            String selectedCol = null;
            for (Integer col : DEFAULT_COLS) {
                final String colId = Rtu.strippedUuidV4();
                if (selectedCol == null) {
                    selectedCol = colId;
                }
                final Ii<Integer, Colour> added =
                        TileOps.addColour(
                                mOps,
                                mCols,
                                mPicId,
                                mTileId,
                                colId,
                                col,
                                0
                        );
                mColDict.put(added.snd().getColId(), added.snd());
            }

            return selectedCol;
        }
    }

    /**
     * Receives the loaded state from the Loader's Runner. StrokeOps is built before ColourTracker
     * because the tracker reads it, and onResume runs last to start the tracker once everything
     * exists.
     */
    private TileOps(Context ctx,
                    String installId,
                    List<ContentProviderOperation> ops,
                    String picId,
                    String pubId,
                    String tileId,
                    String title,
                    Vector2D dims,
                    String selectedColour,
                    int brushSize,
                    int opacity,
                    List<Colour> cols,
                    Map<String, Colour> colDict,
                    int maxOrd,
                    List<ImmutableStroke> strokes,
                    int bg,
                    Vector2D offset,
                    float magFactor,
                    boolean modifiable,
                    boolean thumbnailExists,
                    final int createdInst) {
        Log.i(TAG, "initialising TileOps starting");
        // Pending operations from the loader become this instance's list, and from here on every
        // edit appends to mOps.
        mOps = new OpsList(ops);
        // The Bailiff is given the install id and both table groups; ops(boolean) uses it to queue
        // checkout or change-indication operations.
        mBailiff = new Bailiff(installId, WRITER_TABLES, AUX_TABLES);
        mPicId = picId;
        mPubId = pubId;
        mTileId = tileId;
        mTitle = title;
        mDims = dims;
        mSelectedColour = selectedColour;
        mBrushSize = brushSize;
        mOpacity = opacity;
        mCols = cols;
        mColDict = colDict;
        // StrokeOps gets the same mOps list, so stroke edits are queued alongside title and
        // palette edits.
        mStrokes =
                new StrokeOps(
                        ctx.getResources().getDisplayMetrics(),
                        mTileId,
                        maxOrd,
                        strokes,
                        mOps,
                        bg
                );

        mColTracker = new ColourTracker(ctx, mStrokes);
        mOffset = offset;
        mMagFactor = magFactor;
        mModifiable = modifiable;
        mThumbnailExists = thumbnailExists;
        mCreatedInst = createdInst;

        onResume(ctx);

        Log.i(TAG, "initialising TileOps completed");
    }

    /**
     * Reverses the index order, so the last palette entry has index 0. With 5 colours, logical 0
     * maps to physical 4 and logical 4 maps to physical 0.
     */
    int log2Phys(int log) {
        return numCols() - 1 - log;
    }

    /**
     * The mapping is its own inverse, since n-1-(n-1-x) equals x, so the same formula converts
     * either way.
     */
    int phys2Log(int phys) {
        return log2Phys(phys);
    }

    public Colour getCol(int idx) {
        return mCols.get(idx);
    }

    /**
     * Returns the stored colour combined with the current opacity rather than its raw value.
     */
    public int getColVal(int idx) {
        return mCols.get(idx).getColour(getOpacity());
    }

    public int numCols() {
        return mCols.size();
    }

    /**
     * A tile counts as published as soon as it has a pub id.
     */
    public boolean published() {
        return mPubId != null;
    }

    public void setPublished(String pubId) {
        mPubId = pubId;
    }

    public int createdInst() {
        return mCreatedInst;
    }

    public boolean hasThumbnail() {
        return mThumbnailExists;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * An update to the title column is queued only when the title actually changes, so setting the
     * same title twice adds no operation.
     */
    public void setTitle(final String newTitle) {
        if (!Rtu.safeEq(newTitle, mTitle)) {
            mTitle = newTitle;
            ContentValues values = new ContentValues();
            values.put(TilesTable.T.TITLE.s(), mTitle);
            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate(TilesTable.T.getUri())
                    .withSelection(TilesTable.T.TILE_ID + "=?", new String[]{mTileId})
                    .withValues(values)
                    .build();
            mOps.add(op);
        }
    }

    /**
     * Appends a colour with a fresh id at the end of the palette, queues its insert and registers
     * it in mColDict. Returns its index and the new Colour. The index cache is left alone and is
     * rebuilt the next time getSelectedCol finds it stale.
     */
    public Ii<Integer, Colour> addCol(final int addedColour) {
        final Ii<Integer, Colour> added =
                TileOps.addColour(
                        mOps,
                        mCols,
                        mPicId,
                        mTileId,
                        Rtu.strippedUuidV4(),
                        addedColour,
                        0
                );
        mColDict.put(added.snd().getColId(), added.snd());
        return added;
    }

    /**
     * Removes the colour from the palette list, queues its deletion and the renumbering of later
     * ORDs, and drops it from the dictionary. A selection pointing at it is not cleared here.
     */
    public void delCol(String id) {
        TileOps.delColour(mOps, mCols, id);
        mColDict.remove(id);
    }

    /**
     * Stores the colour's id even when it is missing from the dictionary; the mismatch is only
     * logged.
     */
    public void setSelectedCol(final Colour col) {
        mSelectedColour = col.getColId();
        if (!mColDict.containsKey(mSelectedColour)) {
            Log.e(TAG, "TileOps.setSelecttedCol. 2 col " + mSelectedColour + " is not in col dict");
        }
    }

    public void setSelectedCol(final int idx) {
        mSelectedColour = mCols.get(idx).getColId();
        if (!mColDict.containsKey(mSelectedColour)) {
            Log.e(TAG, "TileOps.setSelecttedCol. col " + mSelectedColour + " is not in col dict");
        }
    }

    /**
     * Uses the cached index when it is in range and still points at the selected id; otherwise
     * rebuilds the whole cache. Returns -1 when the selection is not in the palette.
     */
    public int getSelectedCol() {
        Integer idx = mCol2Idx.get(mSelectedColour);
        if (idx == null || mCols.size() <= idx ||
                !Rtu.safeEq(mSelectedColour, mCols.get(idx).getColId())) {
            mCol2Idx.clear();
            idx = -1;
            // Scanning from the end means that, if an id appeared twice, the lowest index would be
            // written last and kept.
            for (int i = mCols.size() - 1; 0 <= i; --i) {
                final Colour c = mCols.get(i);
                final String colId = c.getColId();
                mCol2Idx.put(colId, i);
                if (Rtu.safeEq(colId, mSelectedColour)) {
                    idx = i;
                }
            }
        }

        return idx;
    }

    public String getSelectedColId() {
        return mSelectedColour;
    }

    /**
     * Returns null, with a log entry, when the selected id is not in the dictionary; curBrush
     * passes that null on to Brush.
     */
    public Colour getSelectedColour() {
        if (!mColDict.containsKey(mSelectedColour)) {
            Log.e(TAG, "getSelectedColour. not found: " + mSelectedColour);
            return null;
        } else {
            return mColDict.get(mSelectedColour);
        }
    }

    /**
     * Replaces the Colour at this index with one that keeps its id and flags but has the new
     * value. The list and dictionary then hold the same object, and an update to that row's colour
     * column is queued.
     */
    public void setCol(final int idx, int newColour) {
        final Colour col = mCols.get(idx);
        final String colId = col.getColId();
        final Colour newCol = new Colour(colId, newColour, col.getFlags());
        mCols.set(idx, newCol);
        mColDict.put(newCol.getColId(), newCol);
        ContentValues values = new ContentValues();
        values.put(PicColsTable.T.COLOUR.s(), newColour);
        ContentProviderOperation op = ContentProviderOperation
                .newUpdate(PicColsTable.T.getUri())
                .withSelection(PicColsTable.T.PIC_COLS_ID + "=?", new String[]{colId})
                .withValues(values)
                .build();
        mOps.add(op);
    }

    /**
     * A logical index can be edited only when it is in range, the colour tracker does not report
     * the colour as in use, and the tile is not published.
     */
    public boolean isEditableCol(int log) {
        return 0 <= log && log < mCols.size() &&
                !mColTracker.inUse(mCols.get(log)) &&
                !published();
    }

    /**
     * Deletion also needs more than one colour, so the palette can never be emptied through this
     * check.
     */
    public boolean isDeleteableCol(int log) {
        return isEditableCol(log) && 1 < mCols.size();
    }

    public String getTileId() {
        return mTileId;
    }

    public void setBrushSize(final int newSize) {
        mBrushSize = newSize;
    }

    public int getBrushSize() {
        return mBrushSize;
    }

    public int ord() {
        return mStrokes.ord();
    }

    public StrokeOps getStrokes() {
        return mStrokes;
    }

    /**
     * Does nothing while no colour is selected. A null brush is replaced by one built from the
     * current size, opacity and selected colour.
     */
    public void startStroke(final Context ctx, final float x, final float y,
                            final Brush brush) throws InvalidStateException {
        if (mSelectedColour == null) {
            return;
        }
        // Set before delegating, so later augment and end calls go through even if this start
        // throws.
        mStroking = true;
        if (brush == null) {
            mStrokes.startStroke(ctx, x, y, mScale,
                    new Brush(mBrushSize, mOpacity, mColDict.get(mSelectedColour)));
        } else {
            mStrokes.startStroke(ctx, x, y, mScale, brush);
        }
    }

    /**
     * Only extends a stroke begun by startStroke; the colour is looked up again from the current
     * selection on each call.
     */
    public void augmentStroke(final Context ctx, final float xCtrl, final float yCtrl, final float x,
                              final float y) throws InvalidStateException {
        if (!mStroking) {
            return;
        }
        mStrokes.augmentStroke(ctx, xCtrl, yCtrl, x, y, mScale, mOpacity, mBrushSize,
                mColDict.get(mSelectedColour));
    }

    public void endStroke(final Context ctx, final float xCtrl, final float yCtrl, final float x,
                          final float y) throws InvalidStateException {
        if (!mStroking) {
            return;
        }
        // Cleared before delegating, so a failing end still closes the stroke for this object.
        mStroking = false;
        mStrokes.endStroke(ctx, xCtrl, yCtrl, x, y, mScale, mOpacity, mBrushSize,
                mColDict.get(mSelectedColour));
    }

    /**
     * mListening makes pause and resume idempotent, so the tracker is never paused or resumed
     * twice in a row.
     */
    public void onPause(Context ctx) {
        if (mListening) {
            mColTracker.onPause(ctx);
            mListening = false;
        }
    }

    public void onResume(Context ctx) {
        if (!mListening) {
            mColTracker.onResume(ctx);
            mListening = true;
        }
    }

    public Brush curBrush() {
        return new Brush(mBrushSize, mOpacity, getSelectedColour());
    }

    public int getOpacity() {
        return mOpacity;
    }

    public void setOpacity(int opacity) {
        mOpacity = opacity;
    }

    /**
     * Only StrokeOps is torn down here; the colour tracker is left to onPause.
     */
    public void onDestroy() {
        mStrokes.onDestroy();
    }

    /**
     * Queues an insert whose ORD is the palette size before the append, then appends the colour.
     * For example, with 3 colours the new one gets ORD 3 and is returned with index 3.
     */
    private static Ii<Integer, Colour> addColour(
            List<ContentProviderOperation> ops,
            List<Colour> cols,
            String picId,
            String tileId,
            final String colId,
            final int newColour,
            int newFlags
    ) {
        ContentValues values = new ContentValues();
        values.put(PicColsTable.T.PIC_COLS_ID.s(), colId);
        values.put(PicColsTable.T.PIC_ID.s(), picId);
        values.put(PicColsTable.T.TILE_ID.s(), tileId);
        values.put(PicColsTable.T.ORD.s(), cols.size());
        values.put(PicColsTable.T.COLOUR.s(), newColour);
        ContentProviderOperation op = ContentProviderOperation
                .newInsert(PicColsTable.T.getUri())
                .withValues(values)
                .build();
        ops.add(op);
        Colour newCol = new Colour(colId, newColour, newFlags);
        cols.add(newCol);
        return new Ii<>(cols.size() - 1, newCol);
    }

    /**
     * Removes every colour with this id from the list and queues a delete of its row. If it was
     * found, later colours are renumbered so their ORDs stay contiguous. For example, deleting b
     * from a, b, c, d leaves a, c, d and queues ORD updates setting c to 1 and d to 2.
     */
    private static void delColour(List<ContentProviderOperation> ops, List<Colour> cols,
                                  String id) {
        // Operations are collected locally and appended together at the end, so the delete always
        // comes before the renumbering updates.
        List<ContentProviderOperation> localOps = new OpsList();
        int idx = 0;
        int ord = -1;
        for (Iterator<Colour> i = cols.iterator(); i.hasNext(); ++idx) {
            final Colour col = i.next();
            final String colId = col.getColId();
            if (Rtu.safeEq(colId, id)) {
                // The iterator's remove keeps the loop valid; idx still counts positions in the
                // original list, so ord is the deleted colour's old index.
                i.remove();
                ord = idx;
            }
        }

        ContentProviderOperation op;
        // Remove col from DB
        op = ContentProviderOperation
                .newDelete(PicColsTable.T.getUri())
                .withSelection(PicColsTable.T.PIC_COLS_ID + "=?", new String[]{id})
                .build();
        localOps.add(op);
        // The delete is queued even when the id was not found, but renumbering happens only for a
        // colour that was actually removed.
        if (0 <= ord) {
            // Now need update all cols with ord > deleted col
            final int numCols = cols.size();
            ContentValues updateValues = new ContentValues();
            // After the removal, index i holds the colour that used to be at i+1, so its new ORD
            // is i.
            for (int i = ord; i < numCols; ++i) {
                updateValues.put(PicColsTable.T.ORD.s(), i);
                final Colour updatedCol = cols.get(i);
                final String colId = updatedCol.getColId();
                op = ContentProviderOperation
                        .newUpdate(PicColsTable.T.getUri())
                        .withValues(updateValues)
                        .withSelection(PicColsTable.T.PIC_COLS_ID + "=?", new String[]{colId})
                        .build();
                localOps.add(op);
                updateValues.clear();
                // Each shifted colour is replaced with a new Colour object carrying the same id,
                // value and flags.
                cols.set(i, new Colour(colId, updatedCol.rgb(), updatedCol.getFlags()));
            }
        }
        ops.addAll(localOps);
    }

    public Vector2D dims() {
        return mDims;
    }

    public float magFactor() {
        return mMagFactor;
    }

    public Vector2D offset() {
        return mOffset;
    }

    /**
     * Builds the list a caller should apply. When the tile is not checked out and there are
     * pending edits, or force is true, the Bailiff's checkout operations come first, followed by
     * the edits. Otherwise, if edits are pending, the Bailiff's change indications are appended to
     * mOps itself and a new list with all of mOps is returned. The indications stay in mOps until
     * setSaved clears it, so each later call with pending edits adds another set.
     */
    public ArrayList<ContentProviderOperation> ops(boolean force) {
        if (!checkedOut() && (0 < mOps.size() || force)) {
            // need to checkout
            ArrayList<ContentProviderOperation> ops = mBailiff.checkOut(mPicId, mTileId);
            ops.addAll(mOps);
            return ops;
        } else {
            // need to indicate change (if there are any)
            ArrayList<ContentProviderOperation> ops = new OpsList();
            if (0 < mOps.size()) {
                mOps.addAll(mBailiff.indicateChanges(mTileId));
            }
            ops.addAll(mOps);
            return ops;
        }
    }

    /**
     * Call after the list from ops has been applied. Clearing the pending edits also marks the
     * tile as checked out, because a non-empty list went through a checkout or was already checked
     * out. An empty list changes nothing.
     */
    public void setSaved() {
        if (0 < mOps.size()) {
            mOps.clear();
            mModifiable = true;
        }
    }

    /**
     * Checked out here simply means writable: set by initPicsTiles, by a matching writer on load,
     * or by setSaved.
     */
    public boolean checkedOut() {
        return mModifiable;
    }

    public boolean editable() {
        return !published() && checkedOut();
    }

    /**
     * Tables whose rows the Bailiff checks out or marks as changed for a tile.
     */
    public static final List<TileTabCheckOutable> TILE_WRITER_TABLES =
            Arrays.asList(
                    PicColsTable.T,
                    TilesTable.T,
                    ThumbnailsTable.T,
                    LocksTable.T
            );
    /**
     * The tile writer tables plus the publications table, built in the static block below from
     * TILE_WRITER_TABLES.
     */
    public static final List<TileSelectorCheckOutable> WRITER_TABLES;

    static {
        List<TileSelectorCheckOutable> all = new ArrayList<>();
        for (TileSelectorCheckOutable t : TILE_WRITER_TABLES) {
            all.add(t);
        }
        all.add(PubsTable.T);
        WRITER_TABLES = all;
    }

    /**
     * Stroke tables, passed to the Bailiff separately from the writer tables.
     */
    public final static List<TileTab> AUX_TABLES =
            Arrays.asList(
                    StrokeColsTable.T,
                    StrokeObsTable.T,
                    StrokesTable.T
            );

    /**
     * Background task that only starts a sync; it returns no Runner, so nothing runs afterwards on
     * the activity.
     */
    public static class FinishTask<A extends Activity> extends CtxTask<A, ThreadsService> {
        private static final String TAG = FinishTask.class.getName();

        public FinishTask() { }

        @Override
        public Runner<A> ctxWork(WorkService<ThreadsService> svc) {
            // The true argument is passed straight to SyncStateMachine.backgroundSync.
            SyncStateMachine.backgroundSync(svc, true);
            return null;
        }
    }

    /**
     * Ends the foreground transaction progress operation that a successful Loader left open; the
     * Loader's own error path ends it directly instead.
     */
    public static class FinishClientFgTransactionTask<A extends Activity>
            extends CtxTask<A, ThreadsService> {
        private static final String TAG =
                FinishClientFgTransactionTask.class.getName();
        /**
         * Shared counter that numbers finish tasks for the log messages only; the number is not
         * passed to endOperation.
         */
        private static int finishInst = 0;
        private int mFinishInst = finishInst++;

        public FinishClientFgTransactionTask() {
            Log.i(TAG, "Finishing " + mFinishInst);
        }

        @Override
        public Runner<A> ctxWork(WorkService<ThreadsService> svc) {
            Log.w(TAG, "starting ctxWork " + mFinishInst);
            // Ends the operation with -1 rather than a Loader instance number.
            ClientFgTransactionProgress.SINGLETON.endOperation(TAG, -1);
            Log.w(TAG, "ending ctxWork " + mFinishInst);
            return null;
        }
    }
}
