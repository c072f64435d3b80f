/*
 * Writes a tile's content-provider operations as a single batch on a worker thread. The
 * constructor takes the operations from TileOps at creation time and marks the tile saved, except
 * when it is already published and not forced; in that case the list stays empty. ctxWork applies
 * the batch to the tiles provider and returns a UI Runner that only logs. Any Throwable is turned
 * into the error_saving work error.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.util.ArrayList;

public class Saver<A extends Activity> extends CtxTask<A, ThreadsService> {
    private static final String TAG = Saver.class.getName();
    private final String mTitle;

    /**
     * Fixed by the constructor; an empty list leads to an applyBatch call with no operations.
     */
    private ArrayList<ContentProviderOperation> mOps;

    public Saver(TileOps new_ops) {
        this(new_ops, false);
    }

    protected Saver(TileOps new_ops, boolean force) {
        mTitle = new_ops.getTitle();
        // A published tile is skipped unless force is set; with force, the forced flag is also
        // passed to ops().
        if (force || !new_ops.published()) {
            mOps = new_ops.ops(force);
            new_ops.setSaved();
        }
        else {
            mOps = new ArrayList<>();
        }
        Log.i(TAG, "TileOps.Saver. gui saving tile: " + mTitle);
    }

    protected Runner<A> save(WorkService<ThreadsService> ws)
            throws RemoteException, OperationApplicationException {
        Log.i(TAG, "TileOps.doWork. work saving tile. num ops: " + mOps.size());
        // All operations go in one applyBatch call to the provider authority.
        ws.getContentResolver().applyBatch("com.zenrenex.tiles.Provider", mOps);
        Log.i(TAG, "TileOps.doWork. work saved tile");
        return new Runner<A>() {
            @Override
            public void run(A ui) {
                Log.i(TAG, "TileOps.Saver. gui saved tile: " + mTitle);
            }
        };
    }

    @Override
    public Runner<A> ctxWork(WorkService<ThreadsService> ws) {
        try {
            return save(ws);
        }
        catch (Throwable e) {
            Log.e(TAG, e);
            return Rtu.workError(TAG, R.string.error_saving);
        }
    }
}
