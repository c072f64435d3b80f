/*
 * Queues content-provider operations that copy, remove or move one tile's rows across the tile
 * tables, then applies them as one batch inside a Provider transaction. The constructor opens the
 * transaction. copy(), remove() and move() read the database at once but only append insert,
 * update and delete operations to mOps. commit() applies mOps and marks the transaction
 * successful, and end() closes it and sets mCommitted, after which toNotify() returns the table
 * URIs. Calls must follow the order construct, queue, commit, end.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.Tab;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.tiles.tables.AbstractCheckOutableTable;
import com.zenrenex.tiles.tables.ImageSyncTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileManagementOps {
	
	private static final String TAG = TileManagementOps.class.getName();
	
	/**
	 * Applied by commit() in insertion order, so copy()'s title update runs after the copied tile
	 * row it targets has been inserted in the same batch.
	 */
	private final ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();
	private final ContentResolver mRes;
	private final String mTileId;
	/**
	 * Set only by end(), never by commit(); it gates toNotify() and makes a later commit() throw
	 * and a second end() only log.
	 */
	private boolean mCommitted = false;
	
	public TileManagementOps(
			ContentResolver res, String tileId) {
		mRes = res;
		mTileId = tileId;
		// Opens the transaction that commit() marks successful and end() closes, so every instance
		// has to reach end().
		Provider.beginTransaction();
	}

    /**
     * Returns an empty list until end() has set mCommitted; afterwards lists every TABS URI plus
     * the pubs and tiles URIs, so the tiles URI, also in TABS, appears twice.
     */
    public List<Uri> toNotify() {
        List<Uri> toNotify = new ArrayList<Uri>();
        if (mCommitted) {
            for (TileTab t : TileTabFactory.TABS) {
                toNotify.add(t.getUri());
            }
            toNotify.add(PubsTable.T.getUri());
            toNotify.add(TilesTable.T.getUri());
        }
        return toNotify;
    }
	
	/**
	 * Returns the TITLE of the first tiles row with this tile id, or null when no row matches.
	 */
	public String title() {
		String title = null;
		Cursor c = null;
		try {
			c = mRes.query(TilesTable.T.getUri(),
								new String[] {TilesTable.T.TITLE.s()},
								TilesTable.T.tileId() + "=?",
								new String[] {mTileId}, null);
			if (c.moveToFirst()) {
				title = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return title;
	}

    /**
     * Builds one insert into tab per cursor row, copying each column of tab.getCols() by its type;
     * an empty cursor yields an empty list. Strings pass through TileStrCol.remap with
     * origToCopyIds, the map from original ids to their new ones, except a checkoutable table's
     * WRITER column, which is set to publishersId.
     */
    private static List<ContentProviderOperation> copyOps(
            Tab tab,
            Cursor cursor,
            String publishersId,
            Map<String, String> origToCopyIds) {
        List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        List<BaseTable.AbstractCol<?>> cols = tab.getCols();
        String[] projection = new String[cols.size()];
        int[] indexes = new int[cols.size()];
        int i = 0;

        for (BaseTable.AbstractCol col : cols) {
            projection[i] = col.s();
            indexes[i] = -1;
            i += 1;
        }

        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                i = 0;
                for (BaseTable.AbstractCol col : cols) {
                    // Indexes are looked up from the cursor on the first row and cached for later
                    // rows; -1 marks a slot not yet resolved.
                    if (indexes[i] == -1) {
                        indexes[i] = cursor.getColumnIndex(col.s());
                    }
                    switch (col.getType()) {
                    case LONG:
                        // _id is not copied, so the inserted row does not reuse the original row's
                        // id.
                        if (!"_id".equals(col.s())) {
                            Long val = (Long) col.toObj(cursor, indexes[i]);
                            values.put(col.s(), val);
                        }
                        break;
                    case STRING:
                        // The writer of each copied checkoutable row becomes the publisher passed
                        // to copy(); move() passes the install id.
                        if (tab instanceof AbstractCheckOutableTable &&
                                ((AbstractCheckOutableTable) tab).WRITER == col) {
                            values.put(col.s(), publishersId);
                        } else {
                            String origVal = (String) col.toObj(cursor, indexes[i]);
                            values.put(col.s(),
                                    ((TileStrCol) col).remap(origToCopyIds, origVal));
                        } break;
                    case BLOB:
                        byte[] val = (byte[]) col.toObj(cursor, indexes[i]);
                        values.put(col.s(), val);
                        break;
                    }
                    i += 1;
                }
                ops.add(ContentProviderOperation.newInsert(
                            tab.getUri())
                        .withValues(values).build());
            } while (cursor.moveToNext());
        }
        return ops;
    }
	
	/**
	 * Queues operations that duplicate this tile under a fresh tile id and returns that id;
	 * nothing is written until commit(). It first builds origToCopyIds, e.g. tile T with pic P and
	 * pic cols A and B gives T→T', P→P', A→A', B→B', each new id a stripped UUID v4. It throws
	 * InvalidDbStateException if the tile row or its pic cols rows are missing, before queuing any
	 * operation.
	 */
	public String copy(String publisherId) throws InvalidDbStateException {

		// 1. new tile + title change + publish cleared
		String title = title();
        HashMap<String, String> origToCopyIds = new HashMap<String, String>();
        String tileId = Rtu.strippedUuidV4();

        // look up original pic_ids
        String origPicId = null;
        String copyPicId = Rtu.strippedUuidV4();
        origToCopyIds.put(mTileId, tileId);
        Cursor c = null;
        try {
            c = mRes.query(
                        TilesTable.T.getUri(),
                        new String[] {TilesTable.T.PIC_ID.s()},
                        TilesTable.T.TILE_ID + "=?",
                        new String[] {mTileId},
                        null);
            int ind = c.getColumnIndex(TilesTable.T.PIC_ID.s());
            if (c.moveToFirst()) {
                origPicId = c.getString(ind);
                // The copy pic id was drawn above so it can be paired here with the original pic
                // id.
                origToCopyIds.put(origPicId, copyPicId);
            } else {
                Log.e(TAG, "no TilessTable row for tile: " + mTileId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (origPicId == null) {
            throw new InvalidDbStateException(
                    "Unable to identify original pic id for tile " + mTileId);
        }

        // look up original pic_cols ids
        c = null;
        try {
            c = mRes.query(
                    PicColsTable.T.getUri(),
                    new String[] { PicColsTable.T.PIC_COLS_ID.s() },
                    PicColsTable.T.PIC_ID + "=?",
                    new String[] { origPicId },
                    null);
            int ind = c.getColumnIndex(PicColsTable.T.PIC_COLS_ID.s());
            if (c.moveToFirst()) {
                do {
                    // Each pic cols row gets its own new id; the rows themselves are copied later
                    // in the TABS loop, which includes PicColsTable.
                    origToCopyIds.put(c.getString(ind), Rtu.strippedUuidV4());
                } while (c.moveToNext());
            } else {
                String msg = "no PicColsTable row for tile: " + mTileId
                        + " of pic: " + origPicId;
                Log.e(TAG, msg);
                throw new InvalidDbStateException(msg);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // add pics operations
        c = null;
        try {
            c = mRes.query(
                    PicsTable.T.getUri(),
                    PicsTable.T.getAllProj(),
                    PicsTable.T.PIC_ID + "=?",
                    new String[] { origPicId },
                    null);

            // Pics rows are selected by pic id, not tile id, so they are copied here rather than
            // in the TABS loop.
            mOps.addAll(copyOps(PicsTable.T, c, publisherId, origToCopyIds));
        } finally {
            if (c != null) {
                c.close();
            }
        }

		// add all tabs. includes stroke cols
        for (TileTab tab : TileTabFactory.TABS) {
            List<BaseTable.AbstractCol<?>> cols = tab.getCols();
            String[] projection = new String[cols.size()];
            int[] indexes = new int[cols.size()];
            int i = 0;

            for (BaseTable.AbstractCol col : cols) {
                projection[i] = col.s();
                indexes[i] = -1;
                i += 1;
            }

            c = null;
            try {
                // Reads this table's rows for the original tile; TilesTable is in TABS, so this
                // also queues the insert of the copied tile row that the update below targets.
                c = mRes.query(tab.getUri(), projection, tab.tileId() + "=?",
                        new String[] {mTileId}, null);

                mOps.addAll(copyOps(tab, c, publisherId, origToCopyIds));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put(TilesTable.T.PUB_ID.s(), (String) null);
        values.put(TilesTable.T.TITLE.s(), title + " (copy)");

        // Queued last so it runs after that insert; it clears PUB_ID and appends " (copy)" to the
        // original title, e.g. "Garden" becomes "Garden (copy)".
        mOps.add(ContentProviderOperation.newUpdate(TilesTable.T.getUri())
                .withSelection(TilesTable.T.TILE_ID + "=?", new String[] {tileId})
                .withValues(values).build());

		return tileId;
	}
	
	/**
	 * Queues deletes of this tile's rows in every tile table, its pubs, image sync and pic rows,
	 * and at once rewinds the download sync marker. The target is one less than the tile's sync in
	 * sync_origin; with no such row it keeps the value from DOWNLOAD_SYNC_MARKER.snd().
	 */
	public void remove(Prefs prefs) {

		long priorSync = TilesPrefs.DOWNLOAD_SYNC_MARKER.snd();
		Log.w(TAG, "removing tile with tile_id: " + mTileId);
		String picId = null;

		Cursor c = null;
		// 1. query the sync_origin table to get sync of the move
		try {
			c = mRes.query(SyncOriginTable.T.getUri(),
					new String [] {SyncOriginTable.T.sync().s()},
					SyncOriginTable.T.UUID+"=?",
					new String [] {mTileId}, null);
			if (c.moveToFirst()) {
				// For example, a sync_origin value of 42 sets the marker to 41, so the next
				// download asks for rows from sync 41 on.
				priorSync = c.getLong(0) - 1;
				Log.i(TAG, "will retrieve rows with sync: " + priorSync
						+ " tile_id: " + mTileId);
			} else {
				Log.w(TAG, "failed to find sync_row for tile_id: " + mTileId);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 2. look up the pic_id of this tile
		c = null;
		try {
			c = mRes.query(TilesTable.T.getUri(),
								new String[] {TilesTable.T.PIC_ID.s()},
								TilesTable.T.TILE_ID + "=?",
								new String[] {mTileId}, null);
			if (c.moveToFirst()) {
				picId = c.getString(0);
			} else {
				Log.e(TAG, "remove. no tile row not found for " + mTileId);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 3. queue deletes of all rows of this tile
		for (TileTab tab : TileTabFactory.TABS) {
			Log.w(TAG, "deleting tab: " + tab.getName() + " tile_id: " + mTileId);
			// Tile tables and pubs are deleted through Provider.FLAGGED_ROOT's alternate URI for
			// the table name, not the table's own URI.
			mOps.add(ContentProviderOperation.newDelete(
					Provider.FLAGGED_ROOT.altUri(tab.getName()))
					.withSelection(
							tab.tileId() + "=?",
							new String [] {mTileId}).build());
		}
		mOps.add(ContentProviderOperation.newDelete(
				Provider.FLAGGED_ROOT.altUri(PubsTable.T.getName()))
				.withSelection(
						PubsTable.T.TILE_ID + "=?",
						new String [] {mTileId}).build());
		// Image sync rows are deleted through the table's own URI, unlike the flagged deletes
		// around it.
		mOps.add(ContentProviderOperation.newDelete(
				ImageSyncTable.T.getUri())
				.withSelection(
						ImageSyncTable.T.TILE_ID + "=?",
						new String [] {mTileId}).build());

		// Pic rows are queued for deletion only when step 2 found the tile's pic id.
		if (picId != null) {
			mOps.add(ContentProviderOperation.newDelete(
					Provider.FLAGGED_ROOT.altUri(PicsTable.T.getUri()))
					.withSelection(
							PicsTable.T.PIC_ID + "=?",
							new String [] {picId}).build());
		} else {
			Log.e(TAG, "picId is null for " + mTileId);
		}

		// 4. roll back the download sync marker
		Log.w(TAG, "sync was: " +
				prefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER));
		Log.w(TAG, "rolling back sync to: " + priorSync);
		Log.w(TAG, "new download sync: " + priorSync);
		// Written straight to prefs rather than queued in mOps, so it takes effect now,
		// independent of commit().
		prefs.setLong(TilesPrefs.DOWNLOAD_SYNC_MARKER, priorSync);
		
		return;
	}
	
	/**
	 * Copies the tile with the install id as writer, then queues deletion of the original,
	 * returning the new tile id. copy() runs first so its reads see the original rows, and in the
	 * batch its inserts come before remove()'s deletes.
	 */
	public String move(Prefs prefs) throws InvalidDbStateException {
		String installId = prefs.getString(TilesPrefs.INSTALL_ID);
		String tileId = copy(installId);
		remove(prefs);
		return tileId;
	}

	/**
	 * Applies every queued operation in one batch to the "com.zenrenex.tiles.Provider"
	 * authority, then marks the transaction successful. end() must still be called afterwards.
	 */
	public void commit() throws RemoteException, OperationApplicationException {
		// mCommitted is set by end(), so this refuses a commit() issued after end().
		if (mCommitted)
			throw new IllegalStateException("Operations already applied");

		mRes.applyBatch("com.zenrenex.tiles.Provider", mOps);
		Provider.setTransactionSuccessful();
	}

	/**
	 * Closes the transaction opened in the constructor on the first call only; a second call just
	 * logs. It sets mCommitted even when commit() never ran, which also enables toNotify().
	 */
	public void end() {
		if (!mCommitted) {
			Provider.endTransaction();
		} else {
			Log.e(TAG, "Refusing to end a transaction that has already ended");
		}
		mCommitted = true;
	}
}
