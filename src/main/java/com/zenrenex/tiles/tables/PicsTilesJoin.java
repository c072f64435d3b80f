/*
 * Presents pics and tiles as one queryable join named "pic_tiles_join". It exposes join columns
 * that wrap columns of the two tables. The queryName lists both tables, and joinSelection keeps
 * only the rows whose pic ids match. The SyncFlags methods pass through to a delegate built from
 * both tables.
 */
package com.zenrenex.tiles.tables;

import android.net.Uri;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.TableJoin;
import com.zenrenex.tiles.sync.SyncFlags;

import java.util.List;

// Join of the pics and tiles tables on the pic id.
public class PicsTilesJoin extends TableJoin implements SyncFlags {

  /**
   * Both SyncFlags methods go to this delegate; it is set in the constructor, after name.
   */
  private SyncFlagsDelegate flagsDel;

  /**
   * PIC_ID, TILE_WIDTH and TILE_HEIGHT come from PicsTable; the rest come from TilesTable.
   */
  public final BaseTable.JoinCol<String> PIC_ID = new BaseTable.JoinCol<String>(PicsTable.T.PIC_ID);

  public final BaseTable.JoinCol<Long> TILE_WIDTH = new BaseTable.JoinCol<Long>(PicsTable.T.TILE_WIDTH);
  public final BaseTable.JoinCol<Long> TILE_HEIGHT = new BaseTable.JoinCol<Long>(PicsTable.T.TILE_HEIGHT);

  public final BaseTable.JoinCol<String> TILE_ID = new BaseTable.JoinCol<String>(TilesTable.T.TILE_ID);
  public final BaseTable.JoinCol<String> PUB_ID = new BaseTable.JoinCol<String>(TilesTable.T.PUB_ID);
  public final BaseTable.JoinCol<String> TITLE = new BaseTable.JoinCol<String>(TilesTable.T.TITLE);
  /**
   * This is exposed as USER, but it wraps TilesTable's USER_ID.
   */
  public final BaseTable.JoinCol<String> USER = new BaseTable.JoinCol<String>(TilesTable.T.USER_ID);
  public final BaseTable.JoinCol<String> WRITER = new BaseTable.JoinCol<String>(TilesTable.T.WRITER);
  public final BaseTable.JoinCol<Long> X = new BaseTable.JoinCol<Long>(TilesTable.T.X);
  public final BaseTable.JoinCol<Long> Y = new BaseTable.JoinCol<Long>(TilesTable.T.Y);

  /**
   * The constructor is public, so T is a shared instance rather than the only one possible.
   */
  public static final PicsTilesJoin T = new PicsTilesJoin();

  public PicsTilesJoin() {
    super();

    name = "pic_tiles_join";
    // name is set first because the delegate is constructed with it.
    flagsDel = new SyncFlagsDelegate(name, PicsTable.T, TilesTable.T);
    // The two table names are comma-separated, forming a cross product. Without the selection
    // below, every pic would pair with every tile.
    queryName = PicsTable.T.getName() + ", " + TilesTable.T.getName();
    // The join condition equates the PIC_ID column of the pics table with the PIC_ID column of the
    // tiles table.
    joinSelection = PicsTable.T.PIC_ID.q() + "=" + TilesTable.T.PIC_ID.q();
  }

  /**
   * Returns what the delegate computed from both tables.
   */
  @Override public List<String> qualifiedFlags() {
    return flagsDel.qualifiedFlags();
  }

  /**
   * Also answered by the delegate.
   */
  @Override public Uri getFlaggedUri() {
    return flagsDel.getFlaggedUri();
  }
}
