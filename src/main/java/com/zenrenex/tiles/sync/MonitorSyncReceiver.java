/*
 * Handles the broadcast that marks the end of a sync. It parses the CHANGES extra into a Shared
 * record and runs a SyncCompletionStateMachine from the WAIT_FOR_SYNC event, passing the previous
 * pub id taken from OLD_PUB_ID. A missing or unparsable CHANGES extra is only logged.
 */
package com.zenrenex.tiles.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;

/**
* listening for the end of a sync
*/
public class MonitorSyncReceiver extends BroadcastReceiver {

    private static final String TAG = MonitorSyncReceiver.class.getName();
    /**
     * The extra keys are prefixed with the class name so they are scoped to this receiver.
     */
    public static final String OLD_PUB_ID = MonitorSyncReceiver.TAG+".old_pub_id";
    public static final String CHANGES = TAG+".changes";
    public static final String SHARED = TAG+".SHARED";

    public MonitorSyncReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the extra is absent and is passed on without a check.
        String oldPubId = intent.getStringExtra(OLD_PUB_ID);

        if(intent.hasExtra(CHANGES)) {
            try {
                // The extra must be in the tileId_pubId_title form that Shared.newInstance
                // accepts.
                Shared shared = Shared.newInstance(intent.getExtras().getString(CHANGES));

                SyncCompletionStateMachine sm = new SyncCompletionStateMachine(
                        context,
                        SyncCompletionStateMachine.Event.WAIT_FOR_SYNC,
                        oldPubId,  // OLD pubId
                        shared);
                // Null means no follow-up runnable is supplied.
                sm.mod(null);
            } catch(SerialiseException e) {
                Log.e(TAG, e);
                return;
            }
        } else {
            Log.e(TAG, "missing argument: "+CHANGES);
        }
    }
}
