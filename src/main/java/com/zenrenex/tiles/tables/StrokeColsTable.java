/*
 * Singleton table storing one col id per (tile id, ord) position. getKey and getKeyCols both give
 * that two-part key, tile key first and ord second.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentValues;

import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.tiles.sync.TileStrCol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StrokeColsTable extends AbstractStrokesTable {

	public static final StrokeColsTable T = new StrokeColsTable();

	public final Col<String> COL_ID = new TileStrCol( this, "col_id", true );
		
	private StrokeColsTable() {
		super( "stroke_cols", new String[2] );

		// ON CONFLICT REPLACE means inserting an existing (tile_id, ord) pair replaces the old row
		// instead of failing.
		this.create = "CREATE TABLE " + getName() + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
				+ TILE_ID + " TEXT NOT NULL, " 
				+ ORD + " INTEGER NOT NULL, " 
				+ COL_ID + " TEXT NOT NULL,UNIQUE (" + TILE_ID + ", " + ORD + ")"
				+ " ON CONFLICT REPLACE"
				+ " );";
	}

	@Override
	protected List<String> getKey (
			final Map<String, Long> long2Val,
			final Map<String, String> string2Val,
			final Map<String, byte[]> binary2Val )
			throws MissingInParseException
	{
		// Throws MissingInParseException unless both the tile id string and the ord long are
		// present. Otherwise it returns the value under the tiles key name, then ord as text, e.g.
		// ord 3 becomes "3".
		if ( !string2Val.containsKey( TILE_ID.s() )
			  || !long2Val.containsKey( ORD.s() ) )
		{
			throw new MissingInParseException(
					"getKeyCol. failed to find key in object." );
		}
		else
		{
			List<String> ret = new ArrayList<String>() ;
			ret.add( string2Val.get( TilesTable.getKeyName() ) ); 
			ret.add( long2Val.get( ORD.s() ).toString() ); 
			return ret;
		}
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public void createKey( ContentValues cv ) {
	}
	
	@Override
	public List<String> getKeyCols()
	{
		// Same order as getKey returns the values, so key names and key values line up by
		// position.
		List<String> ret = new ArrayList<String>();
		ret.add( TilesTable.getKeyName() ) ;
		ret.add( getOrdColName() ) ;
		
		return ret;
	}
}
