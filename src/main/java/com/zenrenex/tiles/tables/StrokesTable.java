/*
 * Defines the strokes SQLite table, where each row holds one stroke of a tile at position ord with
 * x, y, scale and an optional x_y_ctrl value. Rows are identified by tile id plus ord, so getKey
 * and getKeyCols return that pair with the tile first, and createKey adds nothing.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentValues;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.serialise.MissingInParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StrokesTable extends AbstractStrokesTable {

	public static final StrokesTable T = new StrokesTable(); 

	public final BaseTable.Col<Long> X = new BaseTable.LongCol("x");
	public final BaseTable.Col<Long> Y = new BaseTable.LongCol("y");
	public final BaseTable.Col<Long> X_Y_CTRL = new BaseTable.LongCol("x_y_ctrl");
	public final BaseTable.Col<Long> SCALE = new BaseTable.LongCol("scale");

	private StrokesTable() {
		super("strokes", new String[2]);

		// x_y_ctrl is the only nullable data column, so x, y and scale must be supplied on every
		// insert; a repeated tile/ord pair replaces the earlier row.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
				+ TILE_ID + " TEXT NOT NULL, "
				+ ORD + " INTEGER NOT NULL, "
				+ X + " INTEGER NOT NULL, "
				+ Y + " INTEGER NOT NULL, "
				+ X_Y_CTRL + " INTEGER, "
				+ SCALE + " INTEGER NOT NULL, "
				+ "UNIQUE (" + TILE_ID + ", " + ORD + ") ON CONFLICT REPLACE "
				+ ");";
	}
	
	@Override
	public boolean isModifiable() { return true; }

	@Override
	public void createKey(ContentValues cv) {
		// We're using key tile/ord.
	}

	@Override
	protected List<String> getKey(Map<String, Long> numeric,
			Map<String, String> alphabetic,
			Map<String, byte[]> binData) throws MissingInParseException {
		if (!alphabetic.containsKey(TILE_ID.s()) ||
				!numeric.containsKey(ORD.s())) {
			throw new MissingInParseException("getKeyCol. failed to find key in object.");
		}

		// For example, tile "t1" with ord 5 yields ["t1", "5"]; the ord is turned into decimal
		// text, and the order matches getKeyCols.
		List<String> key = new ArrayList<String>();
		key.add(alphabetic.get(TilesTable.getKeyName()));
		key.add(numeric.get(ORD.s()).toString());
		return key;
	}

	@Override
	public List<String> getKeyCols() {
		List<String> keyCols = new ArrayList<String>();
		keyCols.add(TilesTable.getKeyName());
		keyCols.add(getOrdColName());
		return keyCols;
	}

}
