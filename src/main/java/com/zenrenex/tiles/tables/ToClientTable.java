/*
 * Defines the to_client table, a plain list of text objects with an autoincrement id, and a reset
 * that empties it.
 */
package com.zenrenex.tiles.tables;

import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.ModifiableTable;

public class ToClientTable extends ModifiableTable {

	public static final ToClientTable T = new ToClientTable("to_client");

	public final BaseTable.Col<Long> _ID = new BaseTable.LongCol("_id");
	public final BaseTable.Col<String> OBJ = new BaseTable.StringCol("obj");

	protected ToClientTable(String name) {
		this.name = name;
		create = "CREATE TABLE " + this.name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ OBJ + " TEXT"
				+ ");"; 
	}

	public void reset(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.delete(T.getName(), null, null);
			
			// Removing the table's sqlite_sequence entry restarts AUTOINCREMENT, so the next
			// insert gets _id 1. The transaction makes both deletes happen together or not at all.
			db.delete("sqlite_sequence", "name=?", new String[] { getName() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
