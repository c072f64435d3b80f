/*
 * Builds the JSON request describing which rows to download. The constructor sorts the requested
 * tables into groups by the key that filters them: tile id, pic id, user id, or none. It builds
 * one filter object per group, carrying the shared sync marker and, for the keyed groups, the list
 * of local keys. It then adds all four to the caller's aggregate, and compose delegates to that
 * aggregate. The static genFilter and includeKeys helpers combine a JSONTableFilter with a
 * RowFilter's key array and are reused by JSONImageFilter.
 */
package com.zenrenex.tiles.sync;

import android.content.ContentResolver;

import com.zenrenex.serialise.AggregateComposable;
import com.zenrenex.serialise.Composable;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.server_interface.TabFilterKey;
import com.zenrenex.tiles.tables.AbstractSyncableTable;
import com.zenrenex.tiles.tables.InstallsTable;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.UsersFullySyncableTable;
import com.zenrenex.tiles.tables.UsersTable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFilter<B> implements Composable<B> {
	
	private AggregateComposable<JSONObject, B> mArray;
	
	/**
	 * Static group memberships; a requested table found in none of these sets is left out of the
	 * request by the constructor.
	 */
	private final static Set<AbstractSyncableTable> BY_TILE_ID = new HashSet<AbstractSyncableTable>();
	static {
		BY_TILE_ID.add(SyncOriginTable.T);
		BY_TILE_ID.add(LocksTable.T);
		BY_TILE_ID.add(TilesTable.T);
		BY_TILE_ID.add(StrokesTable.T);
		BY_TILE_ID.add(StrokeObsTable.T);
		BY_TILE_ID.add(StrokeColsTable.T);
		BY_TILE_ID.add(PicColsTable.T);
		BY_TILE_ID.add(ThumbnailsTable.T);
		BY_TILE_ID.add(PubsTable.T);
	}
	
	public final static Set<AbstractSyncableTable> BY_PIC_ID = new HashSet<AbstractSyncableTable>();
	static {
		BY_PIC_ID.add(PicsTable.T);
	}
	
	public final static Set<AbstractSyncableTable> BY_USER_ID = new HashSet<AbstractSyncableTable>();
	static {
		BY_USER_ID.add(UsersTable.T);
		BY_USER_ID.add(UsersFullySyncableTable.T);
		BY_USER_ID.add(InstallsTable.T);
	}
	
	// synchronise only, no uuid filtering
	public final static Set<AbstractSyncableTable> SYNC_ONLY = new HashSet<AbstractSyncableTable>();
	
	/**
	 * Runs the row filter's query, stores the resulting array under the KEYS entry of the given
	 * object, and returns that same object. JSONException is rethrown as EncodeException.
	 */
	public static <T extends AbstractSyncableTable> JSONObject includeKeys(ContentResolver pResolver,
			JSONObject pJson, RowFilter<JSONArray> pRowFilter) throws EncodeException {
		try {
			final JSONArray uuids = pRowFilter.rows(pResolver);
			return pJson.put(TabFilterKey.KEYS.v(), uuids);
		} catch (JSONException je) {
			throw new EncodeException(je);
		}
	}
	
	/**
	 * Produces the JSONTableFilter output (its TABLES entry) with the marker applied, plus KEYS;
	 * for example, {TilesTable.T} with TILE_IDS gives the tables entry and every distinct local
	 * tile id.
	 */
	public static <T extends AbstractSyncableTable> JSONObject genFilter(ContentResolver pResolver,
			Set<AbstractSyncableTable> pTables, long pSyncMarker, RowFilter<JSONArray> pRowFilter) throws EncodeException {
		return includeKeys(
				pResolver, 
				new JSONTableFilter<AbstractSyncableTable>(pTables).setSyncMarker(pSyncMarker).compose(),
				pRowFilter);
	}
	
	/**
	 * Without a marker, the JSONTableFilter keeps its default of Long.MIN_VALUE.
	 */
	public static <T extends AbstractSyncableTable> JSONObject genFilter(ContentResolver pResolver,
			Set<AbstractSyncableTable> pTables, RowFilter<JSONArray> pRowFilter) throws EncodeException {
		return includeKeys(
				pResolver, 
				new JSONTableFilter<AbstractSyncableTable>(pTables).compose(),
				pRowFilter);
	}
	
	public DownloadFilter(ContentResolver pResolver, User pUser, List<AbstractSyncableTable> pTables, 
			long pSyncMarker, AggregateComposable<JSONObject, B> pArray)
			throws EncodeException {
		
		final Set<AbstractSyncableTable> byTileId = new HashSet<AbstractSyncableTable>();
		final Set<AbstractSyncableTable> byPicId = new HashSet<AbstractSyncableTable>();
		final Set<AbstractSyncableTable> byUserId = new HashSet<AbstractSyncableTable>();
		final Set<AbstractSyncableTable> syncOnly = new HashSet<AbstractSyncableTable>();
		
		// The if/else chain puts each table into the first group whose set contains it.
		for (AbstractSyncableTable t : pTables) {
			if (BY_TILE_ID.contains(t)) {
				byTileId.add(t);
			} else if (BY_PIC_ID.contains(t)) {
				byPicId.add(t);
			} else if (BY_USER_ID.contains(t)) {
				byUserId.add(t);
			} else if(SYNC_ONLY.contains(t)){
				syncOnly.add(t);
			}
		};
		
		// All four filters are always added, in this order, even when a group is empty; the keyed
		// groups still run their key queries.
		pArray.add(genFilter(pResolver, byTileId, pSyncMarker, JSONTableFilter.TILE_IDS));
		pArray.add(genFilter(pResolver, byPicId, pSyncMarker, JSONTableFilter.PIC_IDS));
		pArray.add(genFilter(pResolver, byUserId, pSyncMarker, JSONTableFilter.userIds(pUser)));
		// The sync-only group gets no KEYS entry, only tables and the marker.
		pArray.add(new JSONTableFilter<>(syncOnly).setSyncMarker(pSyncMarker).compose());
		
		// The caller's aggregate has already been filled above; compose simply delegates to it.
		mArray = pArray;
	}
	
	@Override
	public B compose() throws EncodeException {
		return mArray.compose();
	}
}
