/*
 * Shares an existing tile after taking it away from its current writer, and reports the outcome
 * through a promise. ctxWork opens a provider transaction, reads the tile's WRITER column and
 * passes Bailiff's check-out operations to share. On success it commits and returns a Runner that
 * resolves the promise with true. Any failure rejects the promise and returns an error runner
 * instead. cancel resolves the promise with false, so listeners see a plain completion, not a
 * rejection.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.database.Cursor;

import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.tables.ClientFgTransactionProgress;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class DeferredSharer<A extends Activity>
      extends Sharer<A>
      implements Promiser<Boolean, Void, Void> {

  private static final String TAG = DeferredSharer.class.getName();

  /**
   * A static counter shared by every DeferredSharer, used only to tag each ctxWork call's start
   * and end of operation.
   */
  private static int Instance = 0;

  private final Bailiff mBailiff;
  private final String mPicId;
  private final String mTileId;
  private final Deferred<Boolean, Void, Void> mOnFinished;

  public DeferredSharer(String installId, final String picId, final String tileId, String subId, String title) {
    super(tileId, subId, title);

    this.mPicId = picId;
    this.mTileId = tileId;

    this.mOnFinished = new DeferredObject<Boolean, Void, Void>();

    // Built once per sharer and used only in ctxWork to produce the check-out operations for the
    // writer and auxiliary tables.
    mBailiff = new Bailiff(
          installId,
          TileOps.WRITER_TABLES,
          TileOps.AUX_TABLES
    );
  }

  @Override
  public void close() throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public Promise<Boolean, Void, Void> promise() {
    return mOnFinished.promise();
  }



  @Override
  public Runner<A> ctxWork(final WorkService<ThreadsService> w) {

    // The same per-call number goes to startOperation and endOperation so that the two calls pair
    // up.
    final int instance = ++Instance;

    // endOperation is called in the outer finally only when this returned true.
    final boolean completingOperation = ClientFgTransactionProgress.SINGLETON.startOperation(TAG, instance);
    Provider.beginTransaction();
    try {
      Cursor c = null;
      try {
        c = w.getContentResolver().query(
              TilesTable.T.getUri(),
              new String[] { TilesTable.T.WRITER.s() },
              TilesTable.T.TILE_ID + "=?",
              new String[] { mTileId },
              null
        );
        // An empty cursor means no such tile. The exception is caught below, which rejects the
        // promise and shows the sharing error.
        if (!c.moveToFirst()) {
          throw new IllegalStateException("Tile " + mTileId + " doesn't exist");
        }
        final String oldWriter = c.getString(c.getColumnIndex(TilesTable.T.WRITER.s()));
        // checkOut receives the writer that was read from the row, and its operations are handed
        // to share inside the open transaction.
        share(w, mBailiff.checkOut(mPicId, mTileId, oldWriter));
        Provider.setTransactionSuccessful();
        // The promise is resolved only when the returned runner is run with the activity, not at
        // this point.
        return new Runner<A>() {
          @Override
          public void run(A a) {
            mOnFinished.resolve(true);
          }
        };
      } finally {
        if (c != null) {
          c.close();
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, e);
      // Rejected with a null value, so fail callbacks get no reason; the cause is only in the log.
      mOnFinished.reject(null);
      return Rtu.workError(TAG, R.string.error_sharing);
    } finally {
      // This always runs. If setTransactionSuccessful was not reached, the transaction ends
      // without being marked successful.
      Provider.endTransaction();
      if (completingOperation) ClientFgTransactionProgress.SINGLETON.endOperation(TAG, instance);
    }
  }

  public void cancel() {
    this.mOnFinished.resolve(false);
  }
}
