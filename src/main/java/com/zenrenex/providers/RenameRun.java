/*
 * Renames a table with ALTER TABLE and answers name lookups for the table on either side of the
 * rename.
 */
package com.zenrenex.providers;

import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.util.Rtu;

class RenameRun extends VersionRun {
	private String oldName;
	private String newName;
	private String curName;
	private String command;
	/**
	 * @param table requested table. Its current name is used as the new name in the
	 *              rename command.
	 * @param oldName
	 */
	public RenameRun(ModifiableTable table, String oldName) {
		super(table, false);
		this.oldName = oldName;
		// This form renames oldName to the table's current name, so newName and curName are equal.
		this.newName = getTable().name;
		this.curName = getTable().name;
		this.command = "ALTER TABLE " + oldName + " RENAME TO " + newName;
	}
	
	public RenameRun(ModifiableTable table, String newName, String oldName) {
		super(table, true);
		this.oldName = oldName;
		this.newName = newName;
		this.curName = getTable().name;
		this.command = "ALTER TABLE " + this.oldName + " RENAME TO " + this.newName;
	}

	@Override
	public void run(SQLiteDatabase db) {
		db.execSQL(command);
	}

	@Override
	public String mapTableName(String table, String alias, boolean stage) {
		// For example, with the table now named b and built with oldName a, looking up b gives b
		// when stage is true and a when it is false; other names go to VersionRun.
		if (stage) {
			if (Rtu.safeEq(curName, table)) {
				return newName;
			} 
		} else {
			if (Rtu.safeEq(curName, table)) {
				return oldName;
			} 			
		}

		return super.mapTableName(table, alias, stage);
	}
}
