/*
 * Presents tiles and thumbnails as one read view joined on tile id, with columns drawn from both
 * tables. Its sync flags and flagged URI come from a SyncFlagsDelegate built over both tables, so
 * flag handling covers rows of either one. getProj rewrites the projection so that the _id column
 * resolves to the tiles table.
 */
package com.zenrenex.tiles.tables;

import android.net.Uri;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.TableJoin;
import com.zenrenex.tiles.sync.SyncFlags;

import java.util.List;

public class TilesThumbsJoin extends TableJoin implements SyncFlags {

	public static final TilesThumbsJoin T = new TilesThumbsJoin(); 

	public final BaseTable.JoinCol<Long> _ID;
	public final BaseTable.JoinCol<String> PIC_ID;
	public final BaseTable.JoinCol<String> TILE_ID;
	public final BaseTable.JoinCol<String> WRITER;
	public final BaseTable.JoinCol<String> TITLE;
	public final BaseTable.JoinCol<String> PUB_ID;
	public final BaseTable.JoinCol<byte[]> THUMBNAIL;
	public final BaseTable.JoinCol<Long> MODIFIED;
	
	private SyncFlagsDelegate flagsDel; 

	public TilesThumbsJoin() {
		name = "tiles_thumbs_join";
		
		flagsDel = new SyncFlagsDelegate(name, TilesTable.T, ThumbnailsTable.T);
		_ID = new BaseTable.JoinCol<>(TilesTable.T._ID);
		PIC_ID = new BaseTable.JoinCol<>(TilesTable.T.PIC_ID);
		TILE_ID = new BaseTable.JoinCol<>(TilesTable.T.TILE_ID);
		WRITER = new BaseTable.JoinCol<>(TilesTable.T.WRITER);
		TITLE = new BaseTable.JoinCol<>(TilesTable.T.TITLE);
		PUB_ID = new BaseTable.JoinCol<>(TilesTable.T.PUB_ID);
		THUMBNAIL = new BaseTable.JoinCol<>(ThumbnailsTable.T.THUMBNAIL);
		MODIFIED = new BaseTable.JoinCol<>(ThumbnailsTable.T.MODIFIED);
		
		// queryName lists both tables and joinSelection equates their tile_id columns, so when
		// these are used as a join only tiles that have a thumbnail row match.
		queryName = TilesTable.T.getName() + ", " + ThumbnailsTable.T.getName();
		joinSelection = TilesTable.T.TILE_ID.q() + "=" + ThumbnailsTable.T.TILE_ID.q();
	};
	

	@Override
	protected String[] getProj(String[] proj) {
		// proj must not be null. The result keeps the length and positions of proj, and entries
		// not ending in "__id", nulls included, keep what the base projection produced.
		String[] builtProj = new String[proj.length];
		String[] sup = super.getProj(proj);
		for (int i=0; i<proj.length; ++i) {
			// Both tables have an _id column; expose the one from tiles.
			if (proj[i] != null && proj[i].endsWith("__id")) {
				builtProj[i] = "tiles._id AS _id";
			} else {
				builtProj[i] = sup[i];
			}
		}
		return builtProj;
	}


	@Override
	public List<String> qualifiedFlags() {
		return flagsDel.qualifiedFlags();
	}


	@Override
	public Uri getFlaggedUri() {
		return flagsDel.getFlaggedUri();
	}

}
