/*
 * Holds the fixed list of per-tile tables that tile copy, removal and notification iterate over,
 * and a singleton that resolves a table by name from that list or the pubs table.
 */
package com.zenrenex.tiles;

import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;

public final class TileTabFactory {
	
	/**
	 * List of all Tile Tables. Does not include Tile Pubs
	 */
	public static final TileTab[] TABS = new TileTab[] {
		TilesTable.T,
		StrokesTable.T,
		StrokeColsTable.T,
		StrokeObsTable.T,
		PicColsTable.T,
		ThumbnailsTable.T,
		LocksTable.T,
		SyncOriginTable.T
	};
	
	/**
	 * For all tabs in TABS plus the Pubs Table
	 */
	public TileTab inst(String name) {
		for (TileTab t : TABS) {
			if (t.getName().equals(name)) {
				return t;
			}
		}
		if (PubsTable.T.getName().equals(name)) {
			return PubsTable.T;
		}
		throw new IllegalArgumentException(name + " is not in TileManagement.TABS");
	}
	
	/**
	 * Only instance; the private constructor prevents others.
	 */
	public static final TileTabFactory TILE_TAB_FACT = new TileTabFactory();
	private TileTabFactory() {}
}
