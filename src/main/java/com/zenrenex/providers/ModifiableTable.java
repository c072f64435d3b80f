/*
 * Base for tables that can be created, dropped and written to, running each operation against a
 * SQLiteDatabase using the table's name and the create statement that subclasses set. It also
 * keeps a schema version that can only rise and that stops rising once locked.
 */
package com.zenrenex.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrenex.util.Log;

public abstract class ModifiableTable extends BaseTable {
	public static final String DROP_STR = "DROP TABLE IF EXISTS ";
	protected String create;
	private boolean versionLocked = false;
	private int version = 0;
	
	public void onCreate(SQLiteDatabase db) {
		Log.i("DbProvider", "ModifiableTable.onCreate. executing " + create + " for table " + name);
		db.execSQL(create);
	}
	
	void lockVersion() {
		this.versionLocked = true;
	}
	
	public void drop (SQLiteDatabase db) {
		db.execSQL(DROP_STR + name);
	}
	
	public int delete(SQLiteDatabase db, String where, String[] whereArgs) {
		return db.delete(name, where, whereArgs);
	}
	
	public Uri insert(SQLiteDatabase db, ContentValues values, ContentResolver cr) {
		long id = db.insert(name, null, values);
		// SQLiteDatabase.insert returns -1 on error; any id that is not positive is turned into an
		// SQLException instead of a URI.
		if (id > 0) {
            return ContentUris.withAppendedId(contentUri, id);
        } else {
            throw new SQLException("Failed to insert row into");
        }
	}
	
	public Uri upsert(SQLiteDatabase db, ContentValues values, ContentResolver cr) {
		// CONFLICT_REPLACE removes any row that conflicts with the new one before inserting it.
		long id = db.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (id > 0) {
            return ContentUris.withAppendedId(contentUri, id);
        } else {
            throw new SQLException("Failed to upsert row");
        }
	}

	public int update(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs) {
		return db.update(name, values, where, whereArgs);
	}
	
	/* Override to do any needed operations when inserting. */
	public void onInsert(Context c, ContentValues cv) {
		
	}
	
	public void giveContext(Context c) {
		
	}
	
	void increaseVersion(int ver) {
		// For example, with version 3, passing 5 sets it to 5 unless locked, in which case it
		// stays 3; passing 2 throws whether locked or not.
		if (versionLocked || (ver < version)) {
			if (ver < version) {
				throw new IllegalStateException();
			}
		} else {
			this.version = ver;
		}
	}
	
	int getVersion() {
		return version;
	}
}
