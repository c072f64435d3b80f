/*
 * Broadcast receiver that starts a sync on receipt unless the stored sync state is POLL or
 * HARD_ERROR.
 */
package com.zenrenex.tiles.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;
import com.zenrenex.util.State;

import java.io.InvalidObjectException;

public class SyncNowReceiver extends BroadcastReceiver {
    private static final String TAG = SyncNowReceiver.class.getName();

    /**
     * Reads the stored state name, resolves it through the factory and calls sync only outside
     * POLL and HARD_ERROR. If the read or the name lookup throws, the error is logged and no sync
     * starts.
     */
    public static void syncPoll(Context ctx) {
        try {
            String storedState = (String)SyncStateMachine.accountGet(ctx, SyncStateMachine.STATE);
            State st = SyncStateMachine.FACTORY.name2State(storedState);
            if (!st.equals(SyncStateMachine.POLL) && !st.equals(SyncStateMachine.HARD_ERROR)) {
                SyncStateMachine.sync(ctx, true);
            }
        } catch (SerialiseException|InvalidObjectException e) {
            Log.e(TAG, e);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intnt) {
        syncPoll(ctx);
    }
}
