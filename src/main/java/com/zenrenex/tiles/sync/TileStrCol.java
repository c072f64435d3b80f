/*
 * String column that can swap values for fresh random identifiers, kept consistent through a map
 * the caller owns.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.util.Rtu;

import java.util.Map;

public class TileStrCol extends BaseTable.StringCol {
    private final boolean mRemappable;

    public boolean remappable() {
        return mRemappable;
    }

    public TileStrCol(BaseTable tab, String nm, boolean remappable) {
        // StringCol is an inner class of BaseTable, so it is constructed against the given table
        // instance.
        tab.super(nm);
        mRemappable = remappable;
    }

    /**
     * A non-remappable column returns val unchanged and leaves the map alone. Otherwise the first
     * time a value appears it gets a new stripped UUID stored in the map, and later calls return
     * that same id. Example: "x" maps to a new id u1, and calling again with "x" returns u1.
     */
    public String remap(Map<String, String> remap, String val) {
        if (!remappable()) {
            return val;
        }

        if (!remap.containsKey(val)) {
            remap.put(val, Rtu.strippedUuidV4());
        }

        return remap.get(val);
    }
}
