/*
 * Defines the modifiable users_fully_syncable table, with one row per user id holding a
 * next_gen_code number, keyed by the user_id column.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.sync.OneKeyColTable;

public class UsersFullySyncableTable extends OneKeyColTable {

	public static final UsersFullySyncableTable T = new UsersFullySyncableTable(); 

	/**
	 * The name comes from getKeyColName, so this column and the key column always agree.
	 */
	public final BaseTable.Col<String> USER_ID = new BaseTable.StringCol(getKeyColName());
	public final BaseTable.Col<Long> NEXT_GEN_CODE = new BaseTable.LongCol("next_gen_code");

	private UsersFullySyncableTable() {
		super("users_fully_syncable");
		// next_gen_code has no default, so each insert must supply it.
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
                + SYNC + " INTEGER DEFAULT 0, "
                + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
                + WRITER + " TEXT, "
                + USER_ID + " TEXT UNIQUE NOT NULL, "
                + NEXT_GEN_CODE + " INTEGER NOT NULL "
                + ");"; 
	}

    @Override
    public boolean isModifiable() { return true; }

    @Override
    protected String getKeyColName() {
        return "user_id"; 
    }
}
