/*
 * Deletes a picture's tile and every row tied to it as one batch inside a provider transaction,
 * and reports the outcome through a promise. delete reads the tile's publication id and writer. It
 * then queues Bailiff's check-out operations, followed by deletes for the publication, sync
 * origin, lock, thumbnail, stroke, drawing, tile and picture rows, and applies them in a single
 * applyBatch. ctxWork wraps delete: on success the returned runner resolves the promise with true,
 * and any throwable rejects it and yields an error runner. cancel resolves the promise with false.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.tables.ClientFgTransactionProgress;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public final class Deleter<A extends Activity>
      extends CtxTask<A, ThreadsService>
      implements Promiser<Boolean, Void, Void>
{

  private static final String TAG = Deleter.class.getName();

  /**
   * A static counter shared by every Deleter, used only to tag matching startOperation and
   * endOperation calls.
   */
  private static int Instance = 0;

  private final String mInstallId;

  private final String mPicId;
  private final String mTileId;
  /**
   * Collects the operations that delete queues; they are applied together in one applyBatch call.
   */
  private final ArrayList<ContentProviderOperation> mOps = new ArrayList<>();

  private final Deferred<Boolean, Void, Void> mOnFinished;

  public Deleter(String installId, String picId, String tileId) {
    this.mInstallId = installId;
    this.mOnFinished = new DeferredObject<>();
    this.mPicId = picId;
    this.mTileId = tileId;
  }

  @Override
  public Promise<Boolean, Void, Void> promise() {
    return mOnFinished.promise();
  }

  /**
   * Builds and applies the delete batch. Failures from the query or applyBatch propagate to
   * ctxWork. endTransaction and endOperation still run in the finally block.
   */
  private Runner<A> delete(WorkService<ThreadsService> w)
        throws RemoteException,
        OperationApplicationException {

    final int instance = ++Instance;
    final boolean completingOperation = ClientFgTransactionProgress.SINGLETON.startOperation(TAG, instance);

    Provider.beginTransaction();
    try {
      ContentResolver resolver = w.getContentResolver();

      String oldWriter = null;
      String pubId = null;

      Cursor c = null;
      try {
        c = resolver.query(
              TilesTable.T.getUri(),
              new String[]{
                    TilesTable.T.PUB_ID.s(),
                    TilesTable.T.WRITER.s()
              },
              TilesTable.T.TILE_ID + "=?",
              new String[]{mTileId},
              null
        );
        // Any extra rows for the same tile are logged, and the last row's values win. With two
        // rows, one error is logged, and oldWriter and pubId come from the second row.
        if (c.moveToFirst()) {
          int i = 0;
          do {
            if (0 < i) {
              Log.e(TAG, "more than one publication for " + mTileId);
            }
            oldWriter = c.getString(c.getColumnIndex(TilesTable.T.WRITER.s()));
            pubId = c.getString(c.getColumnIndex(TilesTable.T.PUB_ID.s()));
            ++i;
          } while (c.moveToNext());

          Bailiff bailiff = new Bailiff(
                mInstallId,
                TileOps.WRITER_TABLES,
                TileOps.AUX_TABLES
          );
          // The check-out operations go first in the batch, ahead of every delete queued below.
          mOps.addAll(bailiff.checkOut(mPicId, mTileId, oldWriter));

          // The publication row is deleted only when the tile had a publication id; a null PUB_ID
          // skips it.
          if (pubId != null) {
            mOps.add(ContentProviderOperation.newDelete(PubsTable.T.getUri())
                  .withSelection(
                        PubsTable.T.PUB_ID + "=?",
                        new String[]{pubId}
                  )
                  .build());
          }


          // The sync origin and lock tables key the tile by their UUID column, which is matched
          // against the tile id.
          mOps.add(ContentProviderOperation.newDelete(SyncOriginTable.T.getUri())
                .withSelection(
                      SyncOriginTable.T.UUID + "=?",
                      new String[]{mTileId}
                )
                .build());
          mOps.add(ContentProviderOperation.newDelete(LocksTable.T.getUri())
                .withSelection(
                      LocksTable.T.UUID + "=?",
                      new String[]{mTileId}
                )
                .build());
          mOps.add(ContentProviderOperation.newDelete(ThumbnailsTable.T.getUri())
                .withSelection(
                      ThumbnailsTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());

          //strokes
          mOps.add(ContentProviderOperation.newDelete(StrokeColsTable.T.getUri())
                .withSelection(
                      StrokeColsTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());
          mOps.add(ContentProviderOperation.newDelete(StrokeObsTable.T.getUri())
                .withSelection(
                      StrokeObsTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());
          // applyBatch runs the operations in list order: stroke and drawing rows, then the tile
          // row, and finally the picture row by picture id.
          mOps.add(ContentProviderOperation.newDelete(StrokesTable.T.getUri())
                .withSelection(
                      StrokesTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());

          //drawing
          mOps.add(ContentProviderOperation.newDelete(PicColsTable.T.getUri())
                .withSelection(
                      PicColsTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());

          //tile
          mOps.add(ContentProviderOperation.newDelete(TilesTable.T.getUri())
                .withSelection(
                      TilesTable.T.TILE_ID + "=?",
                      new String[]{mTileId}
                )
                .build());

          //pic
          mOps.add(ContentProviderOperation.newDelete(PicsTable.T.getUri())
                .withSelection(
                      PicsTable.T.PIC_ID + "=?",
                      new String[]{mPicId}
                )
                .build());

        } else {
          // With no tile row, nothing is queued. The empty batch is still applied and the promise
          // still resolves with true.
          Log.e(TAG, "missing tile: " + mTileId);
        }

      } finally {
        if (c != null) {
          c.close();
        }
      }
      // Sent to the provider's authority string. A RemoteException or
      // OperationApplicationException here skips the commit below.
      w.getContentResolver().applyBatch("com.zenrenex.tiles.Provider", mOps);
      // The transaction is marked successful only after the whole batch has been applied.
      Provider.setTransactionSuccessful();
    } finally {
      Provider.endTransaction();
      if (completingOperation) {
        ClientFgTransactionProgress.SINGLETON.endOperation(TAG, instance);
      }
    }

    // Resolution waits until the returned runner runs with the activity.
    return new Runner<A>() {
      @Override
      public void run(A context) {
        Deleter.this.mOnFinished.resolve(true);
      }
    };
  }

  @Override
  public Runner<A> ctxWork(WorkService<ThreadsService> w) {
    try {
      return delete(w);
    } catch (Throwable e) {
      // The promise is rejected with null before the error is logged and the error runner is
      // returned.
      this.mOnFinished.reject(null);
      Log.e(TAG, e);
      return Rtu.workError(TAG, R.string.error_deleting);
    }
  }

  @Override
  public void close() throws Exception {
    throw new UnsupportedOperationException();
  }

  public void cancel() {
    // Resolving with false lets listeners tell a cancel apart from a failure, which is a
    // rejection.
    mOnFinished.resolve(false);
  }
}
