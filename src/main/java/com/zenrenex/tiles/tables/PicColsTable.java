/*
 * Defines the "pic_cols" table. Each row ties a picture id and a tile id to a required colour
 * value and an order value. The table extends AbstractOneKeyColTileTable, keyed by pic_cols_id,
 * and includes the inherited sync columns.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.email.AbstractOneKeyColTileTable;
import com.zenrenex.tiles.sync.TileStrCol;

public class PicColsTable extends AbstractOneKeyColTileTable {
  /**
   * getKeyColName() is called during field initialisation, before the constructor body; it returns
   * a constant.
   */
  public final BaseTable.Col<String> PIC_COLS_ID = new TileStrCol(this, getKeyColName(), true);
  /**
   * Takes its name from PicsTable's PIC_ID, so PicsTable is initialised first and its T has to be
   * ready here.
   */
  public final BaseTable.Col<String> PIC_ID = new TileStrCol(this, PicsTable.T.PIC_ID.s(), true);
  public final BaseTable.Col<Long> COLOUR = new LongCol("colour");
  public final BaseTable.Col<Long> ORD = new LongCol("ord");

  public static final PicColsTable T = new PicColsTable();

  private PicColsTable() {
    super("pic_cols");
    // _ID and TILE_ID come from the superclass. PIC_ID and TILE_ID are required, and ORD defaults
    // to 0.
    create = "CREATE TABLE " + name + " ("
      + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

      + LOC_TRANS + " INTEGER DEFAULT 0, "
      + SYNC + " INTEGER DEFAULT 0, "
      + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
      + WRITER + " TEXT, "

      + PIC_COLS_ID + " TEXT UNIQUE NOT NULL, "
      + PIC_ID + " TEXT NOT NULL, "
      + COLOUR + " INTEGER NOT NULL, "
      + TILE_ID + " TEXT NOT NULL, "
      + ORD + " INTEGER DEFAULT 0 "
      + ");";
  }

  /**
   * This is the key column's name, and PIC_COLS_ID is named by it.
   */
  @Override
  protected String getKeyColName() {
    return "pic_cols_id";
  }
}
