package com.zenrenex.tiles.tables;

import android.provider.BaseColumns;

import com.zenrenex.providers.ModifiableTable;

import org.json.JSONObject;

/**
 * One row per tile. TILE_ID is UNIQUE NOT NULL, so inserting the same tile twice aborts instead of
 * adding a duplicate.
 */
public class ImageSyncTable<R> extends ModifiableTable {
  // named before the columns, which qualify themselves by the name as they are made
  { name = "image_sync"; }
  public final Col<Long> _ID = new LongCol(BaseColumns._ID);
  public final Col<String> TILE_ID = new StringCol("tile_id");

  public static final ImageSyncTable<JSONObject> T = new ImageSyncTable<JSONObject>();

  private ImageSyncTable() {
    super();
    create = "CREATE TABLE " + name + " (" + _ID
      + " INTEGER PRIMARY KEY AUTOINCREMENT," + TILE_ID
      + " TEXT UNIQUE NOT NULL);";

  }
}
