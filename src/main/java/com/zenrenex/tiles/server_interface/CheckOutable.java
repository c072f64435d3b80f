/*
 * Marks a table type that carries sync flags and exposes a String column through writer().
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.Tab;
import com.zenrenex.tiles.sync.SyncFlags;

public interface CheckOutable extends SyncFlags, Tab {
    public BaseTable.Col<String> writer();
}
