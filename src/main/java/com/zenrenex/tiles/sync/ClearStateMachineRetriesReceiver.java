/*
 * Broadcast receiver that, for any delivered intent, stores true under the reset-retries
 * preference key; the intent's contents are ignored.
 */
package com.zenrenex.tiles.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrenex.tiles.TilesPrefs;

public class ClearStateMachineRetriesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		final TilesPrefs prefs = new TilesPrefs(pContext);
		prefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
	}

}
