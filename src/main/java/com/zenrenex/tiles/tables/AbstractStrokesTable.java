/*
 * Base for stroke tables whose rows belong to a tile through a TILE_ID column, plus an ORD column.
 * Rows are picked per tile with tileSelector; the writer is added only at upload.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;

public abstract class AbstractStrokesTable extends AbstractWriterlessSyncableTable implements TileTab {
    public final BaseTable.Col<String> TILE_ID = new TileStrCol(this, TilesTable.getKeyName(), true);
    public final static int NOP_FLAG = 0x2;
    public final static int END_STROKE_FLAG = 0x4;
    public final BaseTable.Col<Long> ORD = new BaseTable.LongCol(getOrdColName());

    public AbstractStrokesTable(String tabName, String[] key) {
        super(tabName, key);
    }

    protected static String getOrdColName() {
        return "ord";
    }

    /**
     * Builds a one-argument selection on the tile id column, with pId as its argument.
     */
    @Override
    public Ii<String, String[]> tileSelector(String pId) {
        return new Ii<>(tileId().s()+"=?", new String[]{pId});
    }

    @Override
    public BaseTable.Col<String> tileId() {
        return TILE_ID;
    }

}
