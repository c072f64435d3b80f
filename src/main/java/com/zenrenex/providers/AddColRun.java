/*
 * Defines a schema step that adds one column with ALTER TABLE. It also adjusts reads of that table
 * through VersionRun's wrap and mapColNames hooks. While upgrading, cursors get the new column
 * appended with the default value. Otherwise the column is removed from requested projections.
 * Tables other than this run's table are handed to VersionRun.
 */
package com.zenrenex.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.util.Ii;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddColRun<T> extends VersionRun {
    
    private String command;
    
    private String col;
    
    private T defVal;
    
    /**
     * The default is spliced in by its toString, so a text default must already be a quoted SQL
     * literal; e.g. col "flag", type "INTEGER", defVal 0 gives "ALTER TABLE t ADD COLUMN flag
     * INTEGER DEFAULT 0", and a null default gives "DEFAULT NULL".
     */
    public AddColRun(ModifiableTable tab, String col, String colType, T defVal) {
        super(tab, false);
        this.col = col;
        this.defVal = defVal;
        this.command = "ALTER TABLE " + getTable().name +  " ADD COLUMN " + this.col + " " + colType + " DEFAULT " + (this.defVal == null ? "NULL" : this.defVal);
    }

    /**
     * Same statement, but against the given table name rather than the table object's own name.
     */
    public AddColRun(ModifiableTable tab, String tabName, String col, String colType, T defVal) {
      super(tab, true);
      this.col = col;
      this.defVal = defVal;
      this.command = "ALTER TABLE " + tabName +  " ADD COLUMN " + this.col + " " + colType + " DEFAULT " + (this.defVal == null ? "NULL" : this.defVal);
  }

    
    @Override
    public void run(SQLiteDatabase db) {
        db.execSQL(command);
    }
    
    @Override
    public Cursor wrap(String tab, Cursor c, boolean isUpgrading) {
        if (Rtu.safeEq(getTable().name, tab)) {
            if (isUpgrading) {
                // Every row of the wrapped cursor reports defVal in the extra column.
                return new AugCursor(c, Collections.singletonList(new Ii<String, AugCursor.Valuer<?>>(col, new AugCursor.Const<T>(defVal))));
            } else
                return c;
        } else
            return super.wrap(tab, c, isUpgrading);
    }

    @Override
    public String[] mapColNames(String tab, String[] proj, boolean isUpgrading) {
        // When not upgrading, each occurrence of the added column is dropped from the projection,
        // e.g. {"id","flag","name"} with col "flag" becomes {"id","name"}; k counts the kept names
        // so the array is sized exactly.
        if (isUpgrading || !Rtu.safeEq(getTable().name, tab))
            return super.mapColNames(tab, proj, isUpgrading);
        else {
            List<String> cols = new ArrayList<String>();
            int k = 0;
            for (String p: proj)
                if (!Rtu.safeEq(p, col)) {
                    cols.add(p);
                    k++;
                }
            
            String[] r = new String[k];
            cols.toArray(r);
            return r;
        }
    }

}
