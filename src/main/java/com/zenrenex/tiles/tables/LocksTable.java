/*
 * Defines the "locks" table, whose rows are keyed by uuid and also carry a user id and a table
 * name. The table is a OneKeyColTable with the inherited sync columns. Through
 * TileTabCheckOutable, it finds a tile's row by matching the tile id against the uuid column.
 */
package com.zenrenex.tiles.tables;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.server_interface.TileTabCheckOutable;
import com.zenrenex.tiles.sync.OneKeyColTable;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;

/**
 * Stores tile locks.
 */
public class LocksTable extends OneKeyColTable implements TileTabCheckOutable {
  /**
   * The key column uses getKeyColName's value, "uuid", which the literal here must match.
   */
  public final BaseTable.Col<String> UUID = new TileStrCol(this, "uuid", true);
  public final BaseTable.Col<String> USER_ID = new TileStrCol(this, "user_id", false);
  public final BaseTable.Col<String> TAB_NAME = new TileStrCol(this, "tab_name", false);

  public static final LocksTable T = new LocksTable();

  /**
   * Builds a selection string plus its arguments: "uuid=?" bound to the tile id. For example, a
   * tile id of "t1" selects the row whose uuid is "t1".
   */
  @Override
  public Ii<String, String[]> tileSelector(String pTileId) {
    //noinspection RedundantArrayCreation
    return new Ii<String, String[]>(UUID.s() + "=?", new String[] { pTileId });
  }

  @Override public BaseTable.Col<String> tileId() {
    return UUID;
  }

  private LocksTable() {
    super("locks");
    // _ID comes from the superclass. UUID is unique, so each tile id maps to at most one row.
    create  = "CREATE TABLE " + name + " (" + _ID
      + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + UUID + " TEXT UNIQUE NOT NULL, "
      + USER_ID + " TEXT NOT NULL, "
      + TAB_NAME + " TEXT NOT NULL, "

      + LOC_TRANS + " INTEGER DEFAULT 0, "
      + SYNC + " INTEGER DEFAULT 0, "
      + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
      + WRITER + " TEXT);";
  }

  @Override
  protected String getKeyColName() {
    return "uuid";
  }
}
