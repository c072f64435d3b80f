package com.zenrenex.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrenex.util.Log;

/**
 * Table holding meta information about the provider: a single row with the version
 * number of the database.
 */
public class ProviderMetaTable extends ModifiableTable {
	private final static String TAG = "com.zenrenex.ProviderMetaTable";
	/**
	 * The constructor is private, so this is the only instance. popMetaTable always works through
	 * T's columns.
	 */
	public static final ProviderMetaTable T = new ProviderMetaTable();
	
	public final LongCol META_ID = new LongCol("_id");
	public final LongCol VER_COL = new LongCol("version");
	
	/**
	 * The version of the provider written into the table.
	 */
	private int dbVersion;

	private ProviderMetaTable() {
		name = "provider_version";
		create = 
			"CREATE TABLE " + name + " (" +
			META_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			VER_COL + " INTEGER );";
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		// A freshly created table gets its version row at once.
		popMetaTable(db);
	}
	
	/**
	 * Writes the version of the database into the table. There is one row in this table.
	 * If a version is already written it is updated, otherwise it is inserted. If the table
	 * doesn't exist it is created first.
	 * @param db
	 */
	void popMetaTable(SQLiteDatabase db) {
		// setDbVersion must be called first; otherwise 0 is written.
		int newVer = getDbVersion();
		ContentValues cv = new ContentValues();

		cv.put(T.VER_COL.s(), newVer);
				
		// update the existing row if there is one, else insert
		Cursor c = null;
		try {
			c = db.query(T.getName(), new String[] {T.META_ID.s()}, 
					null, null, null, null, null);
			// Only the first row is updated, keeping the table at a single row.
			if (c.moveToFirst()) {
				int ind = c.getColumnIndex(T.META_ID.s());
				long existingId = c.getLong(ind);
				db.update(T.getName(), cv, T.META_ID + "=?", new String[] {Long.toString(existingId)});
			} else {
				db.insert(T.getName(), null, cv);
			}
		} catch (SQLiteException e) {
			// Any query failure is taken to mean the table is missing: it is created and the
			// version inserted.
			Log.e(TAG, e, "popMetaTable. meta table doesn't exist");
			super.onCreate(db);
			db.insert(T.getName(), null, cv);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	int getDbVersion() {
		return dbVersion;
	}


	void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

}
