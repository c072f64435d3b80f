/*
 * Receives any broadcast and uses AlarmManager to have SyncNowReceiver broadcast about DELAY
 * milliseconds later, waking the device if it is asleep.
 */
package com.zenrenex.tiles.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules a sync broadcast shortly after being received
 */
public class KickOffSync extends BroadcastReceiver {
    private static final String TAG = KickOffSync.class.getName();
    private static final int DELAY = 200; // ms
    @Override
    public void onReceive(Context context, Intent intent)  {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent syncIntent = new Intent(context, SyncNowReceiver.class);
        // Request code 0 with no flags gives the same PendingIntent for repeated kick-offs, so set
        // replaces any earlier pending alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, so changes to the wall clock do not move
        // the alarm.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DELAY,
                alarmIntent);
    }
}
