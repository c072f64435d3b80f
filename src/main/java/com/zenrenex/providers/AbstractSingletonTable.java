/*
 * Keeps a table to one row keyed by a fixed id column. The id column's SQL clause declares it
 * UNIQUE with a default of 1. Insert, upsert and update throw IllegalArgumentException whenever
 * the ContentValues name that column, and otherwise pass through to ModifiableTable unchanged.
 */
package com.zenrenex.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class AbstractSingletonTable extends ModifiableTable {

	private final static Long ID_VAL = 1L;
	
	private final BaseTable.Col<Long> ID = new LongCol("id");
	
	/**
	 * Column clause for subclasses to place in their table definitions. With UNIQUE and DEFAULT 1,
	 * a second row inserted without an id would carry 1 again and conflict with the first.
	 */
	protected final String ID_DEFINITION = ID + " INTEGER UNIQUE NOT NULL DEFAULT " + ID_VAL;
	
	@Override
	public Uri insert(SQLiteDatabase db, ContentValues values,
			ContentResolver res) {
		// Checked by the column's plain name, so any value, even null, under that key is refused
		// before the database is touched.
		if (values.containsKey(ID.s()))
			throw new IllegalArgumentException("Cannot specify id value in singleton table insert");
		return super.insert(db, values, res);
	}

	@Override
	public Uri upsert(SQLiteDatabase db, ContentValues values,
			ContentResolver res) {
		if (values.containsKey(ID.s()))
			throw new IllegalArgumentException("Cannot specify id value in singleton table upsert");
		return super.upsert(db, values, res);
	}

	@Override
	public int update(SQLiteDatabase db, ContentValues values, String where,
			String[] params) {
		if (values.containsKey(ID.s()))
			throw new IllegalArgumentException("Cannot specify id value in singleton table update");
		return super.update(db, values, where, params);
	}

	
	
}
