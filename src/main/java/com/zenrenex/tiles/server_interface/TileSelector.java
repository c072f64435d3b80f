/*
 * Table contract whose tileSelector maps a tile id to a pair of a String and a String array.
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.providers.Tab;
import com.zenrenex.util.Ii;

public interface TileSelector extends Tab {
    public Ii<String, String[]> tileSelector(String tileId);
}
