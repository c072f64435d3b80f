package com.zenrenex.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Something to be run as a table is created or modified, in order to perform
 * maintenance. Having this abstracted allows us to maintain automatic generation
 * of limited scope DB modifications, whilst also providing a way to manually
 * make any more complicated changes that may be necessary.
 * <br/><br/>
 * Passes its version number on to the table it is associated with.*/
public abstract class VersionRun {
    private ModifiableTable table = null;
    private int version = 0;
    private boolean explicit = false;
	
    /** @param table Table that this runnable is associated with, may be null. */
    public VersionRun(ModifiableTable table, boolean explicitVersion){
        this.table = table;
        this.explicit = explicitVersion;
    }
    public void checkVersion(){
        if(table != null && !explicit && version < getTableVersion()) throw new IllegalStateException
        ("Table created/modified using extant data structure and then modified in a later version: " 
        + table.name + " version: " + version + " table version: " + getTableVersion());
    }
    private boolean hasTable(){
        return table != null;
    }
    private int getTableVersion(){
        return hasTable() ? table.getVersion() : version; 
    }
    public ModifiableTable getTable(){
        return table;
    }
    public void setVersion(int version){
        this.version = version;
        if(hasTable()) table.increaseVersion(version);
    }
	public abstract void run(SQLiteDatabase db);
	public boolean runWhenCreating(){
		return false;
	}
	public String[] mapColNames(String table, String[] cols, boolean isUpgrading){
		return cols;
	}
	public String mapTableName(String tableName, String table, boolean isUpgrading){
		return table;
	}
	public Cursor wrap(String table, Cursor cur, boolean isUpgrading){
		return cur;
	}
}
