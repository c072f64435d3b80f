/*
 * Preference store behind SyncCompletionStateMachine, opened under one fixed name, with STATE
 * naming the state key.
 */
package com.zenrenex.tiles.sync;

import android.content.Context;

import com.zenrenex.util.AbstractStateMachine;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Prefs;

public class SyncCompletionStates extends Prefs {
    /**
     * The default is the serialised HOLDING state, so an empty store reads as HOLDING.
     */
    public static final Ii<String, String> STATE =
            new Ii<>("state", AbstractStateMachine.serState(SyncCompletionStateMachine.HOLDING));

    public SyncCompletionStates(Context ctx) {
        super(ctx, "sync_completion_states");
    }
}
