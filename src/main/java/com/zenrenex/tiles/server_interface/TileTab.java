/*
 * Tile table contract that adds flags, sync and tileId columns to TileSelector and restates getUri
 * from a supertype.
 */
package com.zenrenex.tiles.server_interface;

import android.net.Uri;

import com.zenrenex.providers.BaseTable;

public interface TileTab extends TileSelector {
    public BaseTable.Col<Long> flags();

    @Override
    public Uri getUri();

    public BaseTable.Col<Long> sync();

    public BaseTable.Col<String> tileId();
}
