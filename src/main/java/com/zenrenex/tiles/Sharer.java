/*
 * Moves a tile to a new publication as one content-provider batch, then tells the sync monitor by
 * broadcast. share reads the tile's current publication id and queues any caller-supplied
 * operations. It then queues a delete of the old publication row, an update of the tile's
 * publication id and, when a new id exists, an insert of the new publication row. It applies all
 * of them in one applyBatch call, broadcasts the old id with the changes, and returns the old id.
 * ctxWork runs share on the work service and turns any failure into an error runner.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.sync.MonitorSyncReceiver;
import com.zenrenex.tiles.sync.Shared;
import com.zenrenex.tiles.tables.ClientJournalTable;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Sharer<A extends Activity> extends CtxTask<A, ThreadsService> {
	private static class SharingException extends Exception {
		private static final long serialVersionUID = 1L;

		public SharingException(String msg) {
			super(msg);
		}
	}
	
	private static final String TAG = Sharer.class.getName();
	
	/**
	 * Operations that share appends to and hands to a single applyBatch call.
	 */
	private final ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();
	/**
	 * Holds the tile id, the new publication id and the base name; its string form travels in the
	 * broadcast.
	 */
	private final Shared mChanges;

	/**
	 * pubId may be null, in which case share clears the tile's publication and queues no insert.
	 */
	public Sharer(String tileId, String pubId, String baseName) {
		super();
		
		mChanges = new Shared(tileId, pubId, baseName);
	}

	protected String share(final Context context) throws SharingException, RemoteException, OperationApplicationException {
		return share(context, Collections.<ContentProviderOperation>emptyList());
	}
	
	/**
	 * Requires exactly one tile row for the tile id; zero or several rows raise SharingException
	 * before anything is queued or applied.
	 */
	protected String share(final Context context, List<ContentProviderOperation> extraOps) throws SharingException, RemoteException, OperationApplicationException {
//		first find the current publication of the tile
		final ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		
		String oldPubId = null;
		
		try {
			c = cr.query(TilesTable.T.getUri(),
					new String[] {TilesTable.T.PUB_ID.s()},
					TilesTable.T.TILE_ID+"=?",
					new String[] {mChanges.tileId()},
					null);
			
			// An empty cursor means the tile does not exist.
			if (!c.moveToFirst()) {
				Log.e(TAG, "no tile found for " + mChanges.tileId());
				throw new SharingException("Failed to find tile for sharing: " + mChanges.tileId());
			}
			
			// cnt only lets the first row through; a second row makes cnt 1 and throws, so
			// oldPubId always comes from the single matching row.
			for (int cnt = 0; !c.isAfterLast(); c.moveToNext()) {
				if (cnt > 0) {
					Log.e(TAG, "more than one publication for " + mChanges.tileId());
					throw new SharingException("More than one old publication for this tile: " + mChanges.tileId());
				}
				
				oldPubId = c.getString(c.getColumnIndex(TilesTable.T.PUB_ID.s()));
				
				++cnt;
			}
		} finally {
			if (c != null)
				c.close();
		}
//		populate ops
		mOps.addAll(extraOps);
		
		//		remove publication
		mOps.add(ContentProviderOperation.newDelete(PubsTable.T.getUri())
			.withSelection(PubsTable.T.PUB_ID+"=(SELECT "+TilesTable.T.PUB_ID+" FROM "
						+TilesTable.T.getName()+" WHERE "+TilesTable.T.TILE_ID+"=?)",
						new String[] {mChanges.tileId()})
			.build());		
			// The delete queued above finds the publication through a subquery on the tiles table,
			// evaluated when the batch runs. It must stay ahead of the update below, which
			// replaces the pub id that subquery reads. Journal entries are written as each step is
			// queued, before applyBatch runs.
			ClientJournalTable.T.addToJournal(TAG, null,
					"Deleting pub for tile:",
					mChanges.tileId());
				
//		store share id
			final ContentValues vals = new ContentValues();
			// A null pubId writes null into the tile's publication column.
			vals.put(TilesTable.T.PUB_ID.s(), mChanges.pubId());
			
			mOps.add(ContentProviderOperation.newUpdate(TilesTable.T.getUri())
				.withSelection(TilesTable.T.TILE_ID+"=?",
							new String[] {mChanges.tileId()})
				.withValues(vals)
				.build());
		
			ClientJournalTable.T.addToJournal(TAG, null,
					"Updating tile of tile_id with new pub:",
					"tile_id: "+mChanges.tileId()+
					" pub_id: "+mChanges.pubId());
			
//		insert the publication
			if (mChanges.pubId() != null) {
				// The new publication row links back to its tile.
				final ContentValues pubCV = new ContentValues();
				pubCV.put(PubsTable.T.PUB_ID.s(), mChanges.pubId());
				pubCV.put(PubsTable.T.TILE_ID.s(), mChanges.tileId());
				
				mOps.add(ContentProviderOperation.newInsert(PubsTable.T.getUri())
					.withValues(pubCV)
					.build());
				
				ClientJournalTable.T.addToJournal(TAG, null,
						"Inserting new pub:",
						mChanges.pubId());
			}
			
			
			
		//		do it
		context.getContentResolver().applyBatch("com.zenrenex.tiles.Provider", mOps);
		//		then, let the sync-system know and use the changes to update the state
		
		final Intent intent = new Intent(context, MonitorSyncReceiver.class);
		// The receiver gets both the publication the tile left and the full change description.
		intent.putExtra(MonitorSyncReceiver.OLD_PUB_ID, oldPubId);
		intent.putExtra(MonitorSyncReceiver.CHANGES, mChanges.toString());
		
		
//send broadcast
		context.sendBroadcast(intent);
		
		// May be null when the tile had no publication.
		return oldPubId;
	}

	/**
	 * Passes the work service as the Context, so the batch and broadcast run on the worker thread.
	 * Any Throwable is logged and becomes an error runner with error_sharing; null means success,
	 * and share's return value is discarded.
	 */
	@Override
	public Runner<A> ctxWork(WorkService<ThreadsService> caller) {
		try {
			share(caller);
		} catch (Throwable t) {
			Log.e(TAG, t);
			return Rtu.workError(TAG, R.string.error_sharing);
		}
		
		return null;
	}

}
