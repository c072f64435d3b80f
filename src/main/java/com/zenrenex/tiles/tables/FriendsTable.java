/*
 * Describes the "friends" table, which holds pairs of user ids. The only instance is T.
 */
package com.zenrenex.tiles.tables;

import android.provider.BaseColumns;

import com.zenrenex.providers.ModifiableTable;

import org.json.JSONObject;

public class FriendsTable<R> extends ModifiableTable {
  // named before the columns, which qualify themselves by the name as they are made
  { name = "friends"; }
  public final Col<Long> _ID = new LongCol(BaseColumns._ID);
  public final Col<String> USER_ID = new StringCol("user_id");
  public final Col<String> FRIEND_ID = new StringCol("friend_id");

  public static final FriendsTable<JSONObject> T = new FriendsTable<JSONObject>();

  private FriendsTable() {
    super();
    // Both id columns allow null and have no unique constraint, so the same pair can be stored
    // more than once.
    create = "CREATE TABLE " + name + " (" + _ID
      + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + USER_ID + " TEXT, "
      + FRIEND_ID + " TEXT );";
  }
}
