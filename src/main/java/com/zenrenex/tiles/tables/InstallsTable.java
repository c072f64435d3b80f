/*
 * Defines the "installs" table on top of OneKeyColTable, keyed by install_id. Each row links an
 * install to a user and keeps a counter. Besides its own columns, it carries the inherited sync
 * bookkeeping columns.
 */
package com.zenrenex.tiles.tables;

import android.provider.BaseColumns;

import com.zenrenex.tiles.sync.OneKeyColTable;

public class InstallsTable extends OneKeyColTable {

  public final Col<Long> _ID = new LongCol(BaseColumns._ID);
  /**
   * getKeyColName() runs here, during field initialisation, before the constructor body. This
   * works because the override returns only a constant.
   */
  public final Col<String> INSTALL_ID = new StringCol(getKeyColName());
  /**
   * Reuses the users table's column name, so USER_ID has the same name in both tables.
   */
  public final Col<String> USER_ID = new StringCol(UsersTable.T.USER_ID.s());
  public final Col<Long> NEXT_GEN_CODE = new LongCol("next_gen_code");

  public static final InstallsTable T = new InstallsTable();

  private InstallsTable() {
    super("installs");
    // INSTALL_ID is UNIQUE NOT NULL, and NEXT_GEN_CODE starts at 0 and can never be null.
    create = "CREATE TABLE " + name + " ("
      + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

      + LOC_TRANS + " INTEGER DEFAULT 0, "
      + SYNC + " INTEGER DEFAULT 0, "
      + FLAGS + " INTEGER DEFAULT " + defaultFlagVal() + ", "
      + WRITER + " TEXT, "

      + INSTALL_ID + " TEXT UNIQUE NOT NULL, "
      + USER_ID + " TEXT NOT NULL, "
      + NEXT_GEN_CODE + " INTEGER DEFAULT 0 NOT NULL "
      + ");";
  }

  /**
   * Unlike its superclass's default, this table reports itself as not modifiable.
   */
  @Override
  public boolean isModifiable() {
    return false;
  }

  @Override
  protected String getKeyColName() {
    return "install_id";
  }
}
