/*
 * Opens the SQLite database through SQLiteOpenHelper and applies versioned schema steps held in a
 * map. On a fresh install it creates every registered table, then replays the version steps from
 * -1 with the from-create flag set. An upgrade replays the steps from oldVer+1 up to newVer that
 * are present in the map. A downgrade drops every table and rebuilds through onCreate. The upgrade
 * and downgrade paths each run in one transaction and finish by repopulating the provider meta
 * table.
 */
package com.zenrenex.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrenex.util.Log;

import java.util.Collections;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Map<Integer,DbProvider.Version> verMap;
    private int version;

    public DatabaseHelper (Context context, String name,int pVersion, Map<Integer,DbProvider.Version> pVersionMap) { 
        super(context,name,null,pVersion); 
        verMap = pVersionMap;
        version=pVersion;
    }
    public Map<Integer,DbProvider.Version> getVerMap() { return Collections.unmodifiableMap(verMap); }
    public int getVer() { return version; }
    @Override public void onCreate(SQLiteDatabase database) {
        for (ModifiableTable t:DbProvider.uriToModifiable.getObs())
            t.onCreate(database);

        // Starting at -1 makes the loop visit every version from 0 up. For example, version 3 runs
        // whichever of steps 0, 1, 2 and 3 exist.
        onUpgrade(database,-1,version,true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase pDb, int pOldVer, int pNewVer) {
        onUpgrade(pDb,pOldVer,pNewVer);
    }

    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVer, int pNewVer, boolean pFromCreate) {
        Log.i("DbProvider","Upgrading database from version "+pOldVer+" to "+pNewVer);
        pDatabase.beginTransaction();
        try {
            if (pOldVer>pNewVer) {
                for (ModifiableTable t:DbProvider.uriToModifiable.getObs()) 
                    t.drop(pDatabase);
                // onCreate re-enters onUpgrade, which opens a nested transaction inside this one.
                // Marking success before the return lets the outer transaction commit, and the
                // finally block still ends it.
                onCreate(pDatabase);
                ProviderMetaTable.T.popMetaTable(pDatabase);
                pDatabase.setTransactionSuccessful();
                return;
            } else if (pOldVer==pNewVer) {
                // Equal versions only log: no step runs and the meta table is not repopulated, yet
                // the transaction is still committed.
                Log.e("DbProvider","onUpgrade. attempted to upgrade db version to itself %d",pOldVer);
            } else {
                for (int i=pOldVer+1;i<=pNewVer;++i) {
                    // Version numbers with no map entry are skipped.
                    if (verMap.containsKey(i))
                        verMap.get(i).run(pDatabase,pFromCreate);
                }
                ProviderMetaTable.T.popMetaTable(pDatabase);
            }
            pDatabase.setTransactionSuccessful();
        } finally {
            pDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVer,int pNewVer) {
        onUpgrade(pDatabase,pOldVer,pNewVer,false);
    }

}
