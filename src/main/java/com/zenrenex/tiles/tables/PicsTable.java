/*
 * Defines the "pics" table on OneKeyColTable, keyed by a unique pic_id. It holds optional tile
 * dimensions and a like count, along with the inherited sync bookkeeping columns.
 */
package com.zenrenex.tiles.tables;

import android.provider.BaseColumns;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.sync.OneKeyColTable;
import com.zenrenex.tiles.sync.TileStrCol;

public class PicsTable extends OneKeyColTable {
  public final BaseTable.Col<Long> _ID = new LongCol(BaseColumns._ID);
  /**
   * The column name comes from getKeyColName(), called before the constructor body runs.
   */
  public final BaseTable.Col<String> PIC_ID = new TileStrCol(this, getKeyColName(), true);
  public final BaseTable.Col<Long> TILE_WIDTH = new LongCol("tile_width");
  public final BaseTable.Col<Long> TILE_HEIGHT = new LongCol("tile_height");
  public final BaseTable.Col<Long> LIKES = new LongCol("likes");

  public static final PicsTable T = new PicsTable();

  private PicsTable() {
    super("pics");
    // TILE_WIDTH and TILE_HEIGHT may be null, and LIKES starts at 0.
    create = "CREATE TABLE " + name + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

      + LOC_TRANS + " INTEGER DEFAULT 0, "
      + SYNC + " INTEGER DEFAULT 0, "
      + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
      + WRITER + " TEXT, "

      + PIC_ID + " TEXT UNIQUE NOT NULL, "
      + TILE_WIDTH + " INTEGER, " + TILE_HEIGHT + " INTEGER,"
      + LIKES + " INTEGER DEFAULT 0"
      + ");";
  }

  /**
   * PicsTilesJoin and PicColsTable look up PIC_ID, whose name is this value.
   */
  @Override
  protected String getKeyColName() {
    return "pic_id";
  }
}
