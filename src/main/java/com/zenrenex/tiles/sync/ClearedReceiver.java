/*
 * Broadcast receiver that calls SyncCompletionStateMachine.clearShared with its context for any
 * intent it receives, ignoring the intent's contents.
 */
package com.zenrenex.tiles.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClearedReceiver extends BroadcastReceiver {

	private static final String TAG = ClearedReceiver.class.getName();

	@Override
	public void onReceive(Context pContext, Intent arg1) {
		SyncCompletionStateMachine.clearShared(pContext);
	}

}
