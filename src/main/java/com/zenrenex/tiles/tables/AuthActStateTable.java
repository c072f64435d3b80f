/*
 * Defines the single SQLite table, "authenticator_activity_state", with one typed column object
 * for each field. The constructor builds the CREATE statement from those column objects, and the
 * only instance is held in T.
 */
package com.zenrenex.tiles.tables;

import android.provider.BaseColumns;

import com.zenrenex.providers.AbstractSingletonTable;

public class AuthActStateTable extends AbstractSingletonTable {
  public final Col<Long> _ID = new LongCol(BaseColumns._ID);

  public final Col<Long> REG_TYPE = new LongCol("reg_type");
  /**
   * The int codes REG_TYPE_NEW (0) and REG_TYPE_LOGIN (1) sit beside the REG_TYPE column. That
   * column is a LongCol, so it is declared as an INTEGER NOT NULL column.
   */
  public static final int REG_TYPE_NEW = 0;
  public static final int REG_TYPE_LOGIN = 1;

  public final Col<String> PREV_EMAIL = new StringCol("prev_email");
  public final Col<String> EMAIL = new StringCol("email");

  public final Col<String> CAPTCHA_IMG = new StringCol("captcha_img");
  public final Col<String> CAPTCHA_URI = new StringCol("captcha_uri");
  public final Col<Long> CAPTCHA_ENABLED = new LongCol("captcha_enabled");
  public final Col<Long> CAPTCHA_REENABLE_IN = new LongCol("captcha_reenable_in");
  public final Col<Long> CAPTCHA_SEQ = new LongCol("captcha_seq");
  public final Col<String> CAPTCHA_DEST = new StringCol("captcha_dest");
  public final Col<Long> CAPTCHA_TYPE = new LongCol("captcha_type");
  public final Col<String> ANSWER = new StringCol("answer");
  public final Col<String> STATE = new StringCol("state");
  public final Col<Long> FLAGS = new LongCol("flags");

  /**
   * The constructor is private, so T is the only instance.
   */
  public static final AuthActStateTable T = new AuthActStateTable();

  private AuthActStateTable() {
    super();

    // name has to be set before create is built, because the statement concatenates it.
    name = "authenticator_activity_state";
    // Inserts must give REG_TYPE, EMAIL, CAPTCHA_ENABLED, CAPTCHA_REENABLE_IN, CAPTCHA_SEQ, ANSWER
    // and STATE, since these are NOT NULL with no default. FLAGS falls back to 0, and the other
    // captcha columns may be left null.
    create = "CREATE TABLE " + name + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
      + ID_DEFINITION + ", "
      + REG_TYPE + " INTEGER NOT NULL, " + PREV_EMAIL + " TEXT, "
      + EMAIL + " TEXT NOT NULL, "
      + CAPTCHA_IMG + " BLOB DEFAULT NULL, "
      + CAPTCHA_URI + " TEXT, "
      + CAPTCHA_ENABLED + " INTEGER NOT NULL, "
      + CAPTCHA_REENABLE_IN + " INTEGER NOT NULL, "
      + CAPTCHA_SEQ + " INTEGER NOT NULL, "
      + CAPTCHA_DEST + " TEXT, "
      + CAPTCHA_TYPE + " INTEGER, "
      + ANSWER + " TEXT NOT NULL, "
      + STATE + " TEXT NOT NULL, "
      + FLAGS + " LONG DEFAULT 0" + ");"
    ;
  }
}
