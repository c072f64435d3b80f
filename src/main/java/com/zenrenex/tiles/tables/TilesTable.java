/*
 * Defines the tiles table, with one row per tile holding its ids, title, like count, owner and x/y
 * position, keyed by a unique text tile id. getKeyName exposes the key name statically, and the
 * stroke tables use it as the first part of their own keys. Deletion passes a where clause and its
 * arguments straight to SQLiteDatabase.delete.
 */
package com.zenrenex.tiles.tables;

import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.TileTabCheckOutable;
import com.zenrenex.tiles.server_interface.email.AbstractOneKeyColTileTable;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;

public class TilesTable extends AbstractOneKeyColTileTable implements TileTabCheckOutable {
	
	public static final TilesTable T = new TilesTable();

	public final BaseTable.Col<Long> _ID = new BaseTable.LongCol("_id");
	public final BaseTable.Col<String> PIC_ID = new TileStrCol(this, "pic_id", true);
	public final BaseTable.Col<String> PUB_ID = new TileStrCol(this, "pub_id", false);
	public final BaseTable.Col<String> TITLE = new TileStrCol(this, "title", false);
	public final BaseTable.Col<Long> LIKES = new BaseTable.LongCol("likes");
	public final BaseTable.Col<String> USER_ID = new TileStrCol(this, "user_id", false);
	public final BaseTable.Col<Long> X = new BaseTable.LongCol("x");
	public final BaseTable.Col<Long> Y = new BaseTable.LongCol("y");
	
	private TilesTable() {
		super("tiles");
		// user_id, x and y have no default, so each insert must supply them; likes starts at 0.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
				+ WRITER + " TEXT, "
				+ TILE_ID + " TEXT UNIQUE NOT NULL, "
				+ PIC_ID + " TEXT, "
				+ PUB_ID + " TEXT, "
				+ TITLE + " TEXT,"
				+ LIKES + " INTEGER NOT NULL DEFAULT 0, "
				+ USER_ID + " TEXT NOT NULL, "
				+ X + " INTEGER NOT NULL, "
				+ Y + " INTEGER NOT NULL "
				+ ");";
	}

	@Override
	protected String getKeyColName() {
		return getKeyName();
	}

	public static String getKeyName() {
		return AbstractOneKeyColTileTable.getTileIdName();
	}

	/**
	 * Returns the number of deleted rows as reported by SQLiteDatabase.delete; a null where clause
	 * deletes every row.
	 */
	@Override
	protected long delete(SQLiteDatabase db, Ii<String, String[]> selection) {
		return db.delete(getName(), selection.fst(), selection.snd()); 
	}

	@Override
	public Ii<String, String[]> tileSelector(String tileId) {
		return new Ii<>(TILE_ID.s() + "=?", new String[] { tileId });
	}
}
