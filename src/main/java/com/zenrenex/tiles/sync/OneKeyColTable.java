/*
 * Base for tables keyed by one string column that the subclass names. It reads the key from the
 * parsed string values only, fills in a fresh stripped UUID when a row is created without one, and
 * reports the table as modifiable.
 */
package com.zenrenex.tiles.sync;

import android.content.ContentValues;

import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.tiles.tables.AbstractCheckOutableTable;
import com.zenrenex.util.Rtu;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class OneKeyColTable extends AbstractCheckOutableTable {

    protected OneKeyColTable(String name) {
        // A one-slot array is passed up for the key columns, and its single entry is left null.
        super(name, new String[1]);
    }

    @Override
    protected List<String> getKey(
            final Map<String, Long> longs,
            final Map<String, String> strings,
            final Map<String, byte[]> blobs) throws MissingInParseException {
        // Only the strings map is searched, so a key stored among the longs or blobs counts as
        // missing and raises MissingInParseException.
        if(strings.containsKey(getKeyColName())) {
            return Collections.singletonList(strings.get(getKeyColName()));
        } else {
            throw new MissingInParseException("getKeyCol. failed to find key in object: "+getKeyColName());
        }
    }

    @Override
    public void createKey(ContentValues contentValues) {
        // A key the caller already supplied is kept, and only a missing key is generated.
        if(!contentValues.containsKey(getKeyColName())) {
            contentValues.put(getKeyColName(),
                    Rtu.strippedUuidV4());
        }
    }

    @Override
    public List<String> getKeyCols() {
        return Collections.singletonList(getKeyColName());
    }

    protected abstract String getKeyColName();

    @Override
    public boolean isModifiable() {
        return true;
    }
}
