/*
 * Wraps a table-creation statement as a version step that run executes with execSQL. When built
 * from a table, mapping requests aimed at that same table get an empty column list and a null
 * table name; any other target goes to VersionRun.
 */
package com.zenrenex.providers;

import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.util.Rtu;

public class CreateRun extends VersionRun {
    String curTableName;
    String create;
    public CreateRun(ModifiableTable pTable) { super(pTable,false); curTableName = pTable.name; create = pTable.create; }
    /**
     * The text is wrapped as "CREATE TABLE <text>;".
     */
    public CreateRun(ModifiableTable pTable, String pCreate) { super(pTable,true); create = "CREATE TABLE "+pCreate+";"; }
    public void run(SQLiteDatabase pDb) {
        pDb.execSQL(create);
    }
    public String[] mapColNames(String pTo, String[] pTColNames,boolean pPre) {
        if (Rtu.safeEq(curTableName,pTo)) return new String[]{};
        return super.mapColNames(pTo,pTColNames,pPre);
    }
    public String mapTableName(String pDbName, String pToTable,boolean pPre) {
        if (Rtu.safeEq(curTableName,pToTable)) return null;
        return super.mapTableName(pDbName, pToTable,pPre);
    }
} ;
