/*
 * Sets the writer column of each new row to this install's id, unless the caller supplies one,
 * after the base insert hook has set key, transaction and sync values. The install id is read from
 * preferences on first need and cached in Provider.INSTALL_ID.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentValues;
import android.content.Context;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.server_interface.CheckOutable;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Prefs;

public abstract class AbstractCheckOutableTable extends AbstractSyncableTable implements CheckOutable {

    protected AbstractCheckOutableTable(String pTabName, String[] pKey) {
        super(pTabName, pKey);
    }

    /**
     * Static so writerless tables can use the same name when they add a writer at upload time.
     */
    public static String getWriterColName() {
        return "writer";
    }

    public final BaseTable.Col<String> WRITER = new TileStrCol(this, getWriterColName(), false);

    @Override
    public BaseTable.Col<String> writer() {
        return WRITER;
    }

    @Override
    public void onInsert(Context pCtx, ContentValues values) {
        super.onInsert(pCtx, values);
        Prefs prefs = new Prefs(pCtx);
        if (Provider.INSTALL_ID.get() == null) {
            Provider.INSTALL_ID.set(prefs.getString(TilesPrefs.INSTALL_ID));
        }
        if (!values.containsKey(getWriterColName())) {
            values.put(getWriterColName(), Provider.INSTALL_ID.get());
        }
    }

}
