/*
 * On any broadcast, runs a SyncCompletionStateMachine from the START_SYNC event with no follow-up
 * runnable, and only logs serialisation failures.
 */
package com.zenrenex.tiles.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;

public class StartSyncReceiver extends BroadcastReceiver {
    private String TAG = StartSyncReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SyncCompletionStateMachine sm = new SyncCompletionStateMachine(
                    context,
                    SyncCompletionStateMachine.Event.START_SYNC);
            // Null means no follow-up runnable is supplied.
            sm.mod(null);
        } catch(SerialiseException e) {
            Log.e(TAG, e);
        }
    }
}
