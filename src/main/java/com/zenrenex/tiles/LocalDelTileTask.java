/*
 * Deletes one tile's local data on a worker thread and reports the outcome through a promise.
 * ctxWork runs TileManagementOps remove and commit inside a bracket of foreground-progress start
 * and end calls. It then returns a runner for the activity, which sends content-change
 * notifications for the affected URIs and resolves true or false. Any other throwable rejects the
 * promise and returns an error runner instead.
 */
package com.zenrenex.tiles;

import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.tables.ClientFgTransactionProgress;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.util.Collections;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

class LocalDelTileTask extends CtxTask<MainActivity, ThreadsService> implements Promiser<Boolean, Void, Void> {


    private static final String TAG = LocalDelTileTask.class.getName();
    /**
     * Static counter shared by all instances that numbers each run; the number pairs each run's
     * progress start and end calls.
     */
    private static int Instance = 0;
    private final ContentResolver mRes;
    private final String mTileId;
    private final Prefs mPrefs;
    private final Deferred<Boolean, Void, Void> mOnFinished;

    public LocalDelTileTask(MainActivity act, String tileId) {
        this.mPrefs = act.mPrefs;
        this.mRes = act.getContentResolver();
        this.mTileId = tileId;
        this.mOnFinished = new DeferredObject<>();
    }

    @Override
    public Runner<MainActivity> ctxWork(WorkService<ThreadsService> workService) {
        try {
            int instance = ++Instance;
            // endOperation is called only when this returned true, so the progress bookkeeping
            // stays balanced.
            boolean progressWatch = ClientFgTransactionProgress.SINGLETON.startOperation(TAG, instance);

            TileManagementOps ops = null;
            boolean failed = false;
            try {
                ops = new TileManagementOps(mRes, mTileId);

                ops.remove(mPrefs);
                ops.commit();

            } catch (RemoteException | OperationApplicationException e) {
                // Failures of remove or commit are logged. The runner below then resolves
                // false.
                Log.e(MainActivity.TAG, e);
                failed = true;
            } finally {
                // ops is null if its constructor threw, and then end is skipped. Otherwise end
                // runs whether commit succeeded or not.
                if (ops != null) {
                    ops.end();
                }
                if (progressWatch) {
                    ClientFgTransactionProgress.SINGLETON.endOperation(TAG, instance);
                }
            }
            // When ops was never built, nothing is notified. A failed remove or commit still
            // notifies whatever URIs ops reports.
            final List<Uri> toNotify = ops == null ? Collections.<Uri>emptyList() : ops.toNotify();
            final boolean succeeded = !failed;
            return new Runner<MainActivity>() {
                @Override
                public void run(MainActivity arg) {
                    for (Uri u : toNotify) {
                        Log.i(MainActivity.TAG, "LocalDelTileTask. notifying for " + u);
                        // The true argument also asks for a network sync. This loop runs later, on
                        // the activity side, not on the worker thread.
                        arg.getContentResolver().notifyChange(u, null, true);
                    }
                    // The promise is resolved only after the notifications, so listeners run once
                    // observers have been told of the change.
                    mOnFinished.resolve(succeeded);
                }
            };
        } catch (Throwable t) {
            // The promise is rejected with null, so failure handlers receive no reason.
            mOnFinished.reject(null);
            Log.e(TAG, t);
            return Rtu.workError(TAG, R.string.error_deleting_local);
        }
    }

    @Override
    public void close() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Promise<Boolean, Void, Void> promise() {
        return mOnFinished.promise();
    }
}
