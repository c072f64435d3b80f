/*
 * Turns a set of syncable tables into a JSON object holding a TABLES array, filled by the
 * inherited addTabs. It also provides reusable RowFilters that supply key arrays: distinct tile
 * ids and distinct pic ids read from the flagged URIs, and a single user's uuid. setSyncMarker is
 * chained before compose when a marker applies.
 */
package com.zenrenex.tiles.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zenrenex.net.JSONAggregate2Array;
import com.zenrenex.providers.BaseTable;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.server_interface.TabFilterKey;
import com.zenrenex.tiles.tables.AbstractSyncableTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Rtu;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTableFilter<T extends AbstractSyncableTable> extends TableFilter<T, JSONObject,
  JSONAggregate2Array<String>> {
  
  /**
   * Shared static instances; each rows call runs a fresh query.
   */
  public static RowFilter<JSONArray> TILE_IDS = new RowFilter<JSONArray>() {
    @Override
    public JSONArray rows(ContentResolver pArg) throws EncodeException {
      return getAllUuids(pArg, TilesTable.T.getFlaggedUri(),
          TilesTable.T.TILE_ID);
    }
  };
  
  public static RowFilter<JSONArray> PIC_IDS = new RowFilter<JSONArray>() {
    @Override
    public JSONArray rows(ContentResolver pArg) throws EncodeException {
      return getAllUuids(pArg, PicsTable.T.getFlaggedUri(), PicsTable.T.PIC_ID);
    }
  };
  
  /**
   * Stays Long.MIN_VALUE unless setSyncMarker is called.
   */
  protected long mSyncMarker = Long.MIN_VALUE;
  
  public JSONTableFilter(Set<T> pTables) {
    super(pTables);
  }
  
  /**
   * Returns this so the calls chain, as in new
   * JSONTableFilter<>(tables).setSyncMarker(m).compose().
   */
  public JSONTableFilter<T> setSyncMarker(long pSyncMarker) {
    this.mSyncMarker = pSyncMarker;
    return this;
  }
  
  @Override
  public JSONObject compose() throws EncodeException {
    final JSONObject b = new JSONObject();
    try {
      final JSONAggregate2Array<String> table_aggs = new JSONAggregate2Array<String>();
      addTabs(table_aggs);
      b.put(TabFilterKey.TABLES.v(), table_aggs.compose());
    } catch(JSONException je) {
      throw new EncodeException(je);
    }
    return b;
  }
  
  // Rows are sorted by the column, so skipping repeats of the previous value yields distinct uuids
  private static <T extends BaseTable> JSONArray getAllUuids(ContentResolver pArg, Uri pUri, BaseTable.Col<String> pCol) throws EncodeException {
    JSONArray array = new JSONArray();
    String lastUUID = null;
    Cursor cr = null;
    try {
      // Sorting by the projected column puts equal values next to each other; for example, rows a,
      // a, b give [a, b].
      cr = pArg.query(pUri,
        new String[]{ pCol.s() },
        null,
        null,
        pCol.s());
      if (cr.moveToFirst()) {
        do {
          // Index 0 is safe because only one column is projected. Since lastUUID starts as null
          // and safeEq compares it, a null value in the first row is skipped.
          String uuid = cr.getString(0);
          if(!Rtu.safeEq(uuid, lastUUID)){
            array.put(uuid);
            lastUUID = uuid;
          }
        } while (cr.moveToNext());
      }
    } finally {
      if (cr != null) {
        cr.close();
      }
    }
    return array;
  }

  /**
   * Captures the user and reads its uuid on each rows call, giving a one-element array.
   */
  public static RowFilter<JSONArray> userIds(User pUser) {
    return new RowFilter<JSONArray>() {
      @Override
      public JSONArray rows(ContentResolver pArg) throws EncodeException {
        final JSONArray array = new JSONArray();
        array.put(pUser.uuid());
        return array;
      }
    };
  }
}
