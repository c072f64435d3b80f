/*
 * Base for spool tables, each holding rows of an auto-increment id, a sync value and an obj text.
 * gather fills one from syncable source tables inside a single transaction and returns the highest
 * index the sources report.
 */
package com.zenrenex.tiles.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.providers.ModifiableTable;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulatorMaker;
import com.zenrenex.serialise.EncapsulatorFactory;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;

import java.util.List;

import org.json.JSONObject;

public abstract class SpoolTable extends ModifiableTable {

	public final Col<Long> _ID;
	public final Col<Long> SYNC;

	public final Col<String> OBJ;
	
	public static final String SYNC_COL_NAME = "sync";

	protected SpoolTable( final String n ) {
		this.name = n;
		this._ID = new LongCol( "_id" );
		this.SYNC = new LongCol( SYNC_COL_NAME );
		this.OBJ = new StringCol( "obj" );
		
		this.create = "CREATE TABLE " + this.name + " ("
				+ this._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ this.SYNC
				+ " INTEGER, "
				+ this.OBJ
				+ " TEXT"
				+ ");";
	}

	/**
	 * Everything runs in one transaction on the writable database, so a SerialiseException from
	 * any source rolls back all rows written and any clearing done for reuse. Each modifiable
	 * source writes into this table and is given the running maximum. The result is the largest
	 * value returned (7 and 12 give 12), or locTrans when no source returns more than -1.
	 */
	public <A> long gather( final Context ctx, 
			final long locTrans, 
			final EncapsulatorFactory<String, String, JSONObject> encapsulatorFactory,
			final List<AbstractSyncableTable> sourceTables,
			final boolean reuse ) throws SerialiseException {
		final SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
	
		long maxInd = -1;

		try {
			db.beginTransaction();
			
			if ( reuse ) {
				// With reuse, the existing spool rows are removed before refilling.
				db.delete( getName(), null, null );
			}
	
			for ( final AbstractSyncableTable table : sourceTables ) {
				if ( table.isModifiable() ) {
					final long tableMaxId = table.gather( ctx, db, this, locTrans, 
							new ArgEncapsulatorMaker<String, String, JSONObject>() { 
								@Override
								public ArgEncapsulator<String, String, JSONObject> inst ( PrimEncapsulated<String> ph ) throws SerialiseException {
									return encapsulatorFactory.encapsulator( ph );
								} }, reuse, maxInd );
	
					// Keeps the largest index seen, which is passed on to the next source.
					if ( tableMaxId > maxInd ) {
						maxInd = tableMaxId;
					}
				}
			}
	
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return maxInd <= -1 ? locTrans : maxInd;
	}
}
