/*
 * Defines the users table, which maps each unique user id to an optional alias; isModifiable
 * returns false, unlike UsersFullySyncableTable.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.sync.OneKeyColTable;

public class UsersTable extends OneKeyColTable {

	public static final UsersTable T = new UsersTable(); 

	/**
	 * The name comes from getKeyColName, so the key column and this column share the name user_id.
	 */
	public final BaseTable.Col<String> USER_ID = new BaseTable.StringCol(getKeyColName());
	public final BaseTable.Col<String> ALIAS = new BaseTable.StringCol("alias");

	private UsersTable() {
		super("users");
		// alias may be null and defaults to NULL.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
                + SYNC + " INTEGER DEFAULT 0, "
                + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
                + WRITER + " TEXT, "
                + USER_ID + " TEXT UNIQUE NOT NULL, "
                + ALIAS + " TEXT DEFAULT NULL "
                + ");"; 
	}

    @Override
    public boolean isModifiable() { return false; }

    @Override
    protected String getKeyColName() {
        return "user_id"; 
    }
}
