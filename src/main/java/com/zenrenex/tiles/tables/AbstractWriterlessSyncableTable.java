/*
 * The writer is added at upload and never read from the cursor. augmentRow adds a writer field to
 * each gathered row, and the upload source answers reads of that field with the install id. The
 * install id is loaded from preferences on first need and cached in Provider.INSTALL_ID. Reads of
 * the table name key return getName, as in the base class.
 */
package com.zenrenex.tiles.tables;

import android.content.Context;
import android.database.Cursor;

import com.zenrenex.providers.CursorEncapsulated;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

/**
 * Table which doesn't have a stored 'writer' column. The writer is filled in with
 * this install's id when rows are uploaded.
 */
public abstract class AbstractWriterlessSyncableTable extends AbstractSyncableTable {

    /**
     * Runs after the standard columns, so the writer appears in every uploaded row although no
     * such column is read from the table.
     */
    @Override
    protected <A> void augmentRow(ArgEncapsulator<String, String, A> pEncapsulator)
            throws MissingInParseException, SerialiseException {
        pEncapsulator.put(AbstractCheckOutableTable.getWriterColName(), Type.STRING)
                .mod(AbstractCheckOutableTable.getWriterColName());
    }

    protected AbstractWriterlessSyncableTable(String pTabName, String[] pKey) {
        super(pTabName, pKey);
    }

    /**
     * Reads of the writer column never reach the cursor; they return the cached install id, or
     * null when preferences hold none.
     */
    @Override
    protected PrimEncapsulated<String> genPrimEncapsulated4Upload(final Context pCtx, final Cursor pCurs) {
        return new CursorEncapsulated(pCurs) {
            @Override
            public String getString(String pIName) throws MissingInParseException {
                if (Rtu.safeEq(pIName, TABLE_NAME_KEY)) {
                    // Always replace with this table's name for uploading.
                    return AbstractWriterlessSyncableTable.this.getName();
                } else if (Rtu.safeEq(pIName, AbstractCheckOutableTable.getWriterColName())) {
                    // The writer uploaded is this install's id.
                    Prefs prefs = new Prefs(pCtx);
                    if (Provider.INSTALL_ID.get() == null) {
                        Provider.INSTALL_ID.set(prefs.getString(TilesPrefs.INSTALL_ID));
                    }
                    return Provider.INSTALL_ID.get();
                } else {
                    return super.getString(pIName);
                }
            }
        };
    }

}
