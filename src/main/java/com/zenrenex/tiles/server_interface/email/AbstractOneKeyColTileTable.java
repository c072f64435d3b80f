/*
 * Supplies a table base whose rows are keyed by a string tile id column. It also builds the
 * parameterised selection (clause plus bound argument) that picks out one tile's rows.
 */
package com.zenrenex.tiles.server_interface.email;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.TileTabCheckOutable;
import com.zenrenex.tiles.sync.OneKeyColTable;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;

public abstract class AbstractOneKeyColTileTable extends OneKeyColTable implements TileTabCheckOutable {

	public static String getTileIdName() {
		return "tile_id";
	}

	public final BaseTable.Col<String> TILE_ID = new TileStrCol(this, getTileIdName(), true);

	protected AbstractOneKeyColTileTable(String alias) {
		super(alias);
	}

	@Override
	public Ii<String, String[]> tileSelector(String tileId) {
		// The clause is the column's s() form followed by "=?", and the id travels separately in
		// the argument array, so the id is bound as a value and never pasted into the clause text.
		return new Ii<String, String[]>(TILE_ID.s() + "=?", new String[] { tileId });
	}

	@Override
	public BaseTable.Col<String> tileId() {
		return TILE_ID;
	}

}
