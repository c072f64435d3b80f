package com.zenrenex.providers;

import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.util.Rtu;

/**
 * Drops a table. The current table is mapped to no columns and a null table name.
 */
public class DropRun extends VersionRun {
	
	private String curTableName;
	private String tableName;
	
	/**
	 * Drops this table itself, and from then on maps it to no columns and a null name.
	 */
	public DropRun (ModifiableTable mData) {
		super(mData, false);
		this.tableName = mData.name;
        this.curTableName = this.tableName;
	}
	
	/**
	 * @param mData the table
	 * @param tableName the name of the table to be dropped.
	 */
	public DropRun (ModifiableTable mData, String tableName) {
		// Drops the table named here. The table whose columns are mapped away is still the one the
		// run belongs to.
		super(mData, true);
		curTableName = this.getTable().name;
		this.tableName = tableName;
	}
	
	@Override
	public void run(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	
	@Override
	public String[] mapColNames(String oldTableName, String[] colNames, boolean before) {
		// After the drop the table has no columns. Other tables go to the default mapping.
		if(Rtu.safeEq(curTableName, oldTableName))
			return new String[]{};
		else
			return super.mapColNames(oldTableName, colNames, before);
	}
	
	@Override
    public String mapTableName(String oldTableName, String newTableName, boolean before) {
		// A null name tells later mapping steps that the table no longer exists.
		if(Rtu.safeEq(curTableName, oldTableName))
			return null;
		else
			return super.mapTableName(oldTableName, newTableName, before);
	}
	
}
