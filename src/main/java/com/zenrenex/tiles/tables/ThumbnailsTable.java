/*
 * Defines the thumbnails table, which holds one thumbnail blob and a modified value per tile,
 * keyed by the text tile_id column. The key name comes from the static getKeyName, so other code
 * can read it without an instance, and tileSelector matches rows on that column.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.TileTabCheckOutable;
import com.zenrenex.tiles.server_interface.email.AbstractOneKeyColTileTable;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;

public class ThumbnailsTable extends AbstractOneKeyColTileTable implements TileTabCheckOutable {
	
	public static final ThumbnailsTable T = new ThumbnailsTable();

	public final BaseTable.Col<Long> _ID = new BaseTable.LongCol("_id");
	public final BaseTable.Col<String> TILE_ID = new TileStrCol(this, "tile_id", true);
	public final BaseTable.Col<byte[]> THUMBNAIL = new BaseTable.BlobCol("thumbnail");
	public final BaseTable.Col<Long> MODIFIED = new BaseTable.LongCol("modified");
	
	private ThumbnailsTable() {
		super("thumbnails");
		// modified defaults to 0 and cannot be null, while the thumbnail blob itself may be null.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
				+ WRITER + " TEXT, "
				+ TILE_ID + " TEXT UNIQUE NOT NULL ON CONFLICT REPLACE, "
				+ THUMBNAIL + " BLOB, "
				+ MODIFIED + " INTEGER DEFAULT 0 NOT NULL "
				+ " );";
	}

	@Override
	protected String getKeyColName() {
		return getKeyName();
	}
	
	public static String getKeyName() {
		return "tile_id";
	}
	
	/**
	 * Binds tileId as an argument instead of splicing it into the SQL text.
	 */
	@Override
	public Ii<String, String[]> tileSelector(String tileId) {
		return new Ii<>(TILE_ID.s() + "=?", new String[] { tileId });
	}

}
