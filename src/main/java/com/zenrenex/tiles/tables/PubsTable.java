/*
 * Singleton definition of the pubs table, where each row ties a pub id to a tile id and carries
 * the loc_trans, sync, flags and writer columns. The key column is pub_id, and tileSelector finds
 * the pub row that a given tile refers to.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.tiles.server_interface.TileSelectorCheckOutable;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.sync.OneKeyColTable;
import com.zenrenex.util.Ii;

public class PubsTable extends OneKeyColTable implements TileSelectorCheckOutable, TileTab {

	public static final PubsTable T = new PubsTable();
	
	public final Col<Long> _ID = new LongCol( "_id" ); 
	public final Col<String> PUB_ID = new StringCol( "pub_id" );
	public final Col<Long> SHARED_ON = new LongCol( "shared_on" );
	public final Col<Long> SHARED_ORD = new LongCol( "shared_ord" );
	public final Col<String> TILE_ID = new StringCol( "tile_id" );
	
	private PubsTable() {
		super( "pubs" );	
		
		// pub_id and tile_id are the only required columns; loc_trans and sync default to 0.
		this.create = "CREATE TABLE " + getName() + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", " 
				+ WRITER + " TEXT, "
				+ PUB_ID + " TEXT NOT NULL, "
				+ SHARED_ON + " INTEGER, " 
				+ SHARED_ORD + " INTEGER, "
				+ TILE_ID + " TEXT NOT NULL"
				+ " );";
	}

	@Override
	protected String getKeyColName () {
		return getKeyName();
	}

	public static String getKeyName () {
		return "pub_id";
	}

	@Override
	public Col<String> tileId () {
		return T.TILE_ID;
	}

	@Override
	public Ii<String, String[]> tileSelector ( final String tileId ) {
		// Selects the pubs rows whose pub_id equals the pub id stored on the tiles row with the
		// given tile id. That tile id is bound as the single argument, e.g. ["t1"].
		return new Ii<String, String[]>( 
			this.PUB_ID.s() + "=(SELECT " + TilesTable.T.PUB_ID + " FROM " + TilesTable.T.getName() + " WHERE " + 
				TilesTable.T.TILE_ID + "=?)", new String[]{tileId} );
	}
}
