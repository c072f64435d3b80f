/*
 * Builds a single download filter for the tile-keyed tables, restricted to the tile ids listed in
 * the image sync table. The constructor queries those ids through an inline RowFilter, passes it
 * to DownloadFilter.genFilter with the sync marker, and adds the result to the caller's aggregate;
 * compose then delegates to that aggregate.
 */
package com.zenrenex.tiles.sync;

import android.content.ContentResolver;
import android.database.Cursor;

import com.zenrenex.serialise.AggregateComposable;
import com.zenrenex.serialise.Composable;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.tiles.tables.AbstractSyncableTable;
import com.zenrenex.tiles.tables.ImageSyncTable;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.TilesTable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONImageFilter<B> implements Composable<B> {
	
	private final AggregateComposable<JSONObject, B> mArray;
	
	/**
	 * The same tables as DownloadFilter's tile-id group except ThumbnailsTable.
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
		BY_TILE_ID.add(PubsTable.T);
	}
	
	/**
	 * pSyncMarker is unboxed when passed to genFilter, so it must not be null.
	 */
	public JSONImageFilter(ContentResolver pResolver, Long pSyncMarker, AggregateComposable<JSONObject, B> pArray) throws EncodeException {
		pArray.add(DownloadFilter.genFilter(
				pResolver, 
				BY_TILE_ID, 
				pSyncMarker,
				new RowFilter<JSONArray>() {
					// The array belongs to this filter instance and is returned as is; genFilter
					// calls rows once, while the constructor runs.
					private JSONArray mTileIds = new JSONArray();
					@Override
					public JSONArray rows(ContentResolver pArg) throws EncodeException {
						Cursor cr = null;
						try {
							// No selection or sort order is given, so ids are taken in cursor
							// order and repeats are not removed, unlike
							// JSONTableFilter.getAllUuids.
							cr = pArg.query(
									ImageSyncTable.T.getUri(),
									new String[]{ ImageSyncTable.T.TILE_ID.s() },
									null,
									null,
									null );
							// An empty cursor leaves the array empty; the cursor is closed in
							// finally either way.
							if (cr.moveToFirst()) {
								final int i = cr.getColumnIndex(ImageSyncTable.T.TILE_ID.s());
								do {
									mTileIds.put(cr.getString(i));
								} while (cr.moveToNext());
							}
						} finally {
							if (cr != null) {
								cr.close();
							}
						}
						return mTileIds;
					}
				}));
		mArray = pArray;
	}
	
	@Override
	public B compose() throws EncodeException {
		return mArray.compose();
	}
	
}
