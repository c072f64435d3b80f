/*
 * Shows a grid of tile thumbnails from the joined tiles/thumbnails provider, loaded through a
 * CursorLoader whose filter comes from the subclass's selection(). onAttach reads the screen size,
 * onCreateView sizes the grid columns from it, and onActivityCreated wires the adapter, starts
 * loader 0 and builds the content observers. onResume reloads and, unless stopped, start()
 * registers observers and local broadcast receivers; onPause undoes this through stop(). Provider
 * changes, reload, resize and status broadcasts all end in reload() or statusCheck(). A row picked
 * for removal stays locked until the subclass's remove() promise settles.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.TilesThumbsJoin;
import com.zenrenex.ui.SizedRelativeLayout;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public abstract class ThumbFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Keys for the pending-removal pair and the stopped flag kept across instance-state saves.
     */
    private static final String
            TAG = ListFragment.class.getName(),
            REMOVED_TILE_ID_KEY = TAG + ".tile_id",
            REMOVED_MODIFIED_KEY = TAG + ".modified",
            STOPPED_KEY = TAG + ".stopped";

    /**
     * Local broadcast actions this fragment listens for; INSTALL_ID names the string extra read by
     * the reload receiver.
     */
    public static final String
            STOP_INTENT = TAG + ".stop",
            RELOAD_INTENT = TAG + ".reload",
            STATUS_CHECK_INTENT = TAG + ".status_check",
            INSTALL_ID = TAG + ".install_id";

    /**
     * Passed to selection() on every loader creation, so changing it and reloading changes which
     * rows are queried.
     */
    protected String mInstallId = null;
    /**
     * Chooses between initLoader and restartLoader in reload().
     */
    private boolean mLoaderInitialised = false;

    private ContentObserver
            mTileObserver = null,
            mThumbnailObserver = null;
    /**
     * Set by the stop broadcast; while true, onResume skips start() and onPause skips stop(),
     * since stop() has already run.
     */
    private boolean mStopped;

    private BroadcastReceiver mOnStop = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "received stop");
            mStopped = true;
            stop();
        }
    },
    mOnReload = new BroadcastReceiver() {
        // A reload broadcast without an INSTALL_ID extra does nothing, because reload(String)
        // returns on null.
        @Override public void onReceive(Context context, Intent intent) {
            String installId = intent.getStringExtra(INSTALL_ID);
            ThumbFragment.this.reload(installId);
        }
    },
    mOnResize = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Resize broadcasts from other layouts carry other IDs (or none, giving -1) and are
            // ignored; on a match the column width is recomputed and the rows rebound at the new
            // size.
            if (intent.getIntExtra(SizedRelativeLayout.ID, -1) == mGridContainer.getId()) {
                mMinDim = minDim();
                mThumbs.setColumnWidth(mMinDim);
                reload();
            }
        }
    },
    mOnStatusCheck = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            ThumbFragment.this.statusCheck();
        }
    };

    /**
     * Run once in start() and again on every status-check broadcast.
     */
    protected abstract void statusCheck();
    /**
     * Called at the end of each bindView with the row view and its tile ID.
     */
    protected abstract void setupStatus(View pubContainer, String tileId);

    public abstract int itemLayoutId();

    public abstract int removeButtonId();

    public abstract int thumbViewId();

    public abstract int titleViewId();

    /**
     * Whether the promise resolves or rejects, the row is unlocked and the grid reloaded.
     */
    public abstract Promise<Boolean, Void, Void> remove(String picId,
                                                        String tileId,
                                                        String pubId,
                                                        String title);

    public abstract void view(String tileId,
                              String pubId);

    protected Activity mAct;
    private boolean mAttached;

    /**
     * Shorter screen side times the visible shrink factor; minDim() divides the container width by
     * it to pick a column count.
     */
    private int mDesiredThumbWidth;
    private float mDesiredThumbRecip;

    /**
     * Column width in pixels; -1 means not yet computed, and bindView computes it on the first
     * thumbnail.
     */
    private int mMinDim;
    private Ii<Integer, Integer> mScreenDims;

    protected GridView mThumbs;
    private SizedRelativeLayout mGridContainer;

    private CursorAdapter mAdapter;
    private AndroidDeferredManager mDm;
    private ContentResolver mContentResolver;
    /**
     * Tile ID and modified time of the row whose removal is in progress, or null; both must match
     * for a row to lose its remove button.
     */
    private Ii<String, Long> mTileIdModifiedToBeRemoved;

    public abstract Ii<String, String[]> selection(String installId);

    private class ThumbAdapter extends SimpleCursorAdapter {
        /**
         * Guessed column positions; bindView checks each against the cursor's column name and
         * replaces it with a lookup by name on mismatch, keeping the result for later rows.
         */
        private int mPicIdCol = 0,
                mTileIdCol = 1,
                mThumbCol = 2,
                mPubIdCol = 3,
                mTitleCol = 4,
                mModifiedCol = 5;

        public ThumbAdapter(Context context, Cursor c) {
            // Only the title is bound automatically; the thumbnail, remove button and status are
            // set in bindView.
            super(context, itemLayoutId(), c, new String[]{TilesThumbsJoin.T.TITLE.s()},
                    new int[] {titleViewId()}, 0);
        }

        @Override public void bindView(final View view, Context context, final Cursor cursor) {
            super.bindView(view, context, cursor);
            // Before the container is measured minDim() would yield 0, so the row is left with
            // only its title.
            if (mGridContainer.width() == 0) {
                return;
            }
            if (!Rtu.safeEq(cursor.getColumnName(mThumbCol), TilesThumbsJoin.T.THUMBNAIL.s())) {
                mThumbCol = cursor.getColumnIndex(TilesThumbsJoin.T.THUMBNAIL.s());
            }
            if (!Rtu.safeEq(cursor.getColumnName(mTileIdCol), TilesThumbsJoin.T.TILE_ID.s())) {
                mTileIdCol = cursor.getColumnIndex(TilesThumbsJoin.T.TILE_ID.s());
            }
            if (!Rtu.safeEq(cursor.getColumnName(mPicIdCol), TilesThumbsJoin.T.PIC_ID.s())) {
                mPicIdCol = cursor.getColumnIndex(TilesThumbsJoin.T.PIC_ID.s());
            }
            if (!Rtu.safeEq(cursor.getColumnName(mPubIdCol), TilesThumbsJoin.T.PUB_ID.s())) {
                mPubIdCol = cursor.getColumnIndex(TilesThumbsJoin.T.PUB_ID.s());
            }
            if (!Rtu.safeEq(cursor.getColumnName(mTitleCol), TilesThumbsJoin.T.TITLE.s())) {
                mTitleCol = cursor.getColumnIndex(TilesThumbsJoin.T.TITLE.s());
            }
            if (!Rtu.safeEq(cursor.getColumnName(mModifiedCol), TilesThumbsJoin.T.MODIFIED.s())) {
                mModifiedCol = cursor.getColumnIndex(TilesThumbsJoin.T.MODIFIED.s());
            }
            final String
                    picId = cursor.getString(mPicIdCol),
                    tileId = cursor.getString(mTileIdCol),
                    pubId = cursor.getString(mPubIdCol),
                    title = cursor.getString(mTitleCol);
            final long modified = cursor.getLong(mModifiedCol);

            ImageButton removeButton = (ImageButton) view.findViewById(removeButtonId());

            // Comparing tile ID and modified time together lets a newer row for the same tile keep
            // a working remove button.
            final Ii<String, Long> idModified = new Ii<String, Long>(tileId, modified);
            if (idModified.equals(mTileIdModifiedToBeRemoved)) {
                // Clearing the listener makes repeat taps on a row already being removed do
                // nothing.
                removeButton.setOnClickListener(null);
            } else {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Locking first notifies the tiles URI, so the observer reloads the grid
                        // and this row rebinds without a listener before remove() is even called.
                        lockItemForRemoval(idModified);
                        mDm.when(remove(picId, tileId, pubId, title))
                                .then(new DoneCallback<Boolean>() {
                                    @Override public void onDone(Boolean aBoolean) {
                                        unlockForRemoval();
                                        reload();
                                    }
                                }, new FailCallback<Void>() {
                                    @Override public void onFail(Void aVoid) {
                                        unlockForRemoval();
                                        reload();
                                    }
                                }, null);
                    }
                });
            }

            final ImageView thumb = (ImageView) view.findViewById(thumbViewId());

            // Now if there's a thumbnail, set it
            if (!cursor.isNull(mThumbCol)) {
                // Work out the column width lazily, once the grid has been measured
                if (mMinDim < 0) {
                    // For example, a 1080-pixel container with a desired width of 356 gives
                    // round(1080/356) = 3 columns of 360 pixels.
                    mMinDim = minDim();
                    if (mMinDim != mThumbs.getColumnWidth()) {
                        mThumbs.setColumnWidth(mMinDim);
                    }
                }
                byte[] thumbBytes = cursor.getBlob(mThumbCol);
                Bitmap rawThumb =
                        BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                int
                        width = rawThumb.getWidth(),
                        height = rawThumb.getHeight(),
                        targWidth, targHeight;
                // The shorter side is scaled to the column width and the longer keeps the aspect
                // ratio: a 200x300 bitmap with mMinDim 360 becomes 360x540.
                if (width < height) {
                    targWidth = mMinDim;
                    targHeight = Math.round((float) mMinDim * ((float) height / width));
                } else {
                    targHeight = mMinDim;
                    targWidth = Math.round((float) mMinDim * ((float) width / height));
                }
                Bitmap thumbBmap =
                        Bitmap.createScaledBitmap(rawThumb, targWidth, targHeight, true);
                // Fixing the row height to the column width keeps every cell the same height
                // whatever the bitmap's aspect ratio.
                view.getLayoutParams().height = mMinDim;
                Log.i(TAG, "tile dims: " + targWidth + "," + targHeight + " in " +
                    (thumbViewId() == R.id.pub_thumb ? "published" : "wip"));
                thumb.setImageBitmap(thumbBmap);
            } else {
                // If there's no thumbnail, show a placeholder image
                thumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            setupStatus(view, tileId);
        }
    }


    /**
     * Writes the removal pair only when one is pending; onCreateView checks for its tile ID key
     * before reading it back.
     */
    @Override public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        if (mTileIdModifiedToBeRemoved != null) {
            toSave.putString(REMOVED_TILE_ID_KEY, mTileIdModifiedToBeRemoved.fst());
            toSave.putLong(REMOVED_MODIFIED_KEY, mTileIdModifiedToBeRemoved.snd());
        }
        toSave.putBoolean(STOPPED_KEY, mStopped);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.thumbnail_fragment, parent, false);

        mStopped = false;
        mGridContainer = (SizedRelativeLayout) out.findViewById(R.id.gridContainer);

        // Forces bindView to recompute the column width once the new container has been measured.
        mMinDim = -1;
        mThumbs = (GridView) out.findViewById(R.id.thumbs);
        // mScreenDims must already be set, which onAttach does before the view is created; a
        // 1080x1920 screen gives (int)(0.33 * 1080) = 356.
        float shrinkFactor = Thumbnailer.visibleShrinkFactor();
        mDesiredThumbWidth = (int) (shrinkFactor *
                Math.min(mScreenDims.fst(), mScreenDims.snd()));
        // Stored as a reciprocal so minDim() can multiply instead of divide.
        mDesiredThumbRecip = (float) (1.0 / mDesiredThumbWidth);
        mThumbs.setColumnWidth(mDesiredThumbWidth);
        mThumbs.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            mStopped = savedInstanceState.getBoolean(STOPPED_KEY);
            if (savedInstanceState.containsKey(REMOVED_TILE_ID_KEY)) {
                mTileIdModifiedToBeRemoved = new Ii<String, Long>(
                        savedInstanceState.getString(REMOVED_TILE_ID_KEY),
                        savedInstanceState.getLong(REMOVED_MODIFIED_KEY));
            }
        }
        return out;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDetach() {
        mAttached = false;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        mAttached = true;
        // Read here because onCreateView needs it to size the columns.
        mScreenDims = Rtu.screenDims(activity);
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removal lock is cleared and the adapter starts with no cursor; the first load from
        // loader 0 fills it.
        mDm = new AndroidDeferredManager();
        mTileIdModifiedToBeRemoved = null;
        mAct = getActivity();
        mContentResolver = mAct.getContentResolver();

        mAdapter = new ThumbAdapter(mAct, null);
        mThumbs.setAdapter(mAdapter);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
        mLoaderInitialised = true;
        // The Handler is created on this thread, so observer callbacks, and the reloads they
        // start, run on it too.
        Handler handler = new Handler();
        mTileObserver = new ReloadObserver(handler);
        mThumbnailObserver = new ReloadObserver(handler);
    }

    /**
     * Observers watch both tables with descendant URIs included, so a change to either one reloads
     * the joined query.
     */
    private void start() {
        ContentResolver cr = getActivity().getContentResolver();
        cr.registerContentObserver(
                TilesTable.T.getUri(), true, mTileObserver);
        cr.registerContentObserver(
                ThumbnailsTable.T.getUri(), true, mThumbnailObserver);
        // Status is refreshed once immediately, before the receiver for later status-check
        // broadcasts is registered.
        statusCheck();
        IntentFilter filter = new IntentFilter(STATUS_CHECK_INTENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnStatusCheck, filter
        );
        filter = new IntentFilter(RELOAD_INTENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnReload, filter
        );
        filter = new IntentFilter(SizedRelativeLayout.RESIZED_INTENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnResize, filter
        );
    }

    /**
     * Reverses start(), removing the three receivers and both observers.
     */
    private void stop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mOnResize);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mOnReload);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mOnStatusCheck);
        ContentResolver cr = getActivity().getContentResolver();
        cr.unregisterContentObserver(mThumbnailObserver);
        cr.unregisterContentObserver(mTileObserver);
    }

    /**
     * Container width divided into at least one column, with the count the nearest whole number of
     * desired widths; integer division may leave a few pixels unused.
     */
    private int minDim() {
        int screenDim = mGridContainer.width();
        int numColumns = Math.max(1, Math.round(screenDim * mDesiredThumbRecip));
        return screenDim / numColumns;
    }

    /**
     * Does nothing while detached; the first call starts loader 0, later calls restart it so
     * onCreateLoader picks up the current install ID.
     */
    protected void reload() {
        if (!mAttached) {
            return;
        }
        LoaderManager lm = getLoaderManager();
        if (mLoaderInitialised) {
            lm.restartLoader(0, null, this);
        } else {
            lm.initLoader(0, null, this);
            mLoaderInitialised = true;
        }
    }

    /**
     * Null IDs are ignored so the current filter stays in place.
     */
    void reload(String installId) {
        if (installId == null) {
            return;
        }
        mInstallId = installId;
        reload();
    }

    private void unlockForRemoval() {
        mTileIdModifiedToBeRemoved = null;
    }

    /**
     * Notifying the tiles URI triggers the tile observer, which reloads and rebinds rows against
     * the new lock.
     */
    private void lockItemForRemoval(Ii<String, Long> idModified) {
        mTileIdModifiedToBeRemoved = idModified;
        // Force a reload so the remove button will stop responding
        mContentResolver.notifyChange(
                TilesTable.T.getUri(), null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter item is its cursor moved to this position, so the columns are read from that
        // row.
        Cursor tile = (Cursor) mAdapter.getItem(pos);
        String tileId = tile.getString(tile.getColumnIndex(TilesThumbsJoin.T.TILE_ID.s()));
        if (tileId == null) {
            Log.e(TAG, "tileId in list should not be null");
            return;
        }
        // Only the tile ID is checked here, so every row of a tile being removed ignores clicks.
        if (mTileIdModifiedToBeRemoved != null &&
                Rtu.safeEq(mTileIdModifiedToBeRemoved.fst(), tileId)) {
            return;
        }
        String pubId = tile.getString(tile.getColumnIndex(TilesThumbsJoin.T.PUB_ID.s()));
        view(tileId, pubId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        Log.i(TAG, "creating loader");
        // The subclass turns the current install ID into a where clause and its arguments.
        Ii<String, String[]> s = selection(mInstallId);
        String
                selection = s.fst();
        String[] selectionArgs = s.snd();
        // Rows come newest first by modified time; bindView reads picture, tile, publication,
        // title, thumbnail and modified columns from this projection.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), TilesThumbsJoin.T.getUri(),
                new String[]{
                        TilesThumbsJoin.T.PIC_ID.s(),
                        TilesThumbsJoin.T.TILE_ID.s(),
                        TilesThumbsJoin.T.TITLE.s(),
                        TilesThumbsJoin.T.WRITER.s(),
                        TilesThumbsJoin.T.PUB_ID.s(),
                        TilesThumbsJoin.T.THUMBNAIL.s(),
                        TilesThumbsJoin.T._ID.s(),
                        TilesThumbsJoin.T.MODIFIED.s()
                },
                selection, selectionArgs,
                TilesThumbsJoin.T.MODIFIED + " desc");
        Log.i(TAG, "loader returned");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished start");
        // swapCursor hands the new cursor to the adapter without closing the old one, which stays
        // with the loader.
        mAdapter.swapCursor(data);
        Log.i(TAG, "onLoadFinished end");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadReset start");
        // Dropping the cursor prevents the adapter from reading one the loader is about to close.
        mAdapter.swapCursor(null);
        Log.i(TAG, "onLoadReset end");
    }


    @Override
    public void onPause() {
        Log.i(TAG, "onPause start");
        // Removed first so a stop broadcast cannot arrive while listeners are being torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mOnStop
        );
        if (!mStopped) {
            stop();
        }
        super.onPause();
        Log.i(TAG, "onPause end");
    }

    @Override public void onResume() {
        Log.i(TAG, "onResume start");
        super.onResume();
        // A changed install ID from the activity is adopted before reloading; otherwise the grid
        // reloads with the current one.
        Option<String> installId = ((MainActivity) getActivity()).installId();
        if (installId.hasVal() && !installId.val().equals(mInstallId)) {
            reload(installId.val());
        } else {
            reload();
        }
        // Either flag keeps observers and receivers off, so the grid refreshes only on resume.
        if (mStopped || MainActivity.STOP_THUMBS) {
            Log.i(TAG, "onResume not resuming listeners");
        } else {
            start();
        }
        // Registered even when listeners are off, so a stop broadcast is still received.
        IntentFilter filter = new IntentFilter(STOP_INTENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnStop, filter
        );
        Log.i(TAG, "onResume end");
    }

    /**
     * Every change notification, with or without a URI, restarts the loader.
     */
    class ReloadObserver extends ContentObserver {
        public ReloadObserver(Handler handler) {
            super(handler);
        }

        @Override public void onChange(boolean selfChange) {
            // Sends the single-argument callback through the URI overload so both paths reload the
            // same way.
            this.onChange(selfChange, null);
        }

        @Override public void onChange(boolean selfChange, Uri uri) {
            reload();
        }
    }
}
