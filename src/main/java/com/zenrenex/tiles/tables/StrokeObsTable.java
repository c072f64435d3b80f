/*
 * Defines the stroke_obs SQLite table, which stores one integer ob value for each stroke position.
 * Each row is identified by its tile id plus ord rather than by _id. Sync code gets the key
 * columns from getKeyCols and builds matching key values from parsed objects with getKey, both in
 * tile-then-ord order.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentValues;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.serialise.MissingInParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StrokeObsTable extends AbstractStrokesTable {

	public static final StrokeObsTable T = new StrokeObsTable(); 

	public final BaseTable.Col<Long> OB = new BaseTable.LongCol("ob");

	private StrokeObsTable() {
		super("stroke_obs", new String[2]);
		// The UNIQUE (tile_id, ord) ON CONFLICT REPLACE clause makes a second insert for the same
		// tile and ord delete the old row and store the new one, so at most one ob exists per
		// position.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
				+ TILE_ID + " TEXT NOT NULL, "
				+ ORD + " INTEGER NOT NULL, "
				+ OB + " INTEGER NOT NULL, "
				+ "UNIQUE (" + TILE_ID + ", " + ORD + ") ON CONFLICT REPLACE"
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
