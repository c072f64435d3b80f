/*
 * Watches for heartbeats. Each beat sets a deadline mMaxPeriod ms ahead, and a repeating timer
 * that ticks every 2*mMaxPeriod calls onMissedBeat once when a tick finds the deadline passed.
 * Beats come from local broadcasts set up with localRegister and localUnregister, or from direct
 * beat calls between start and stop. mState records which pair was used so the matching stop call
 * is enforced.
 */
package com.zenrenex.threading;

import alt.android.os.CountDownTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.util.Log;

/** Used to check for local threads that have locked up.
 * Either listens for registered intents or is beaten directly. */
public abstract class Heartbeat {
    private static final String TAG = CountDownTimer.class.getName();

    private enum State {
        NOT_RUNNING, REGISTERED, TIMER_ONLY
    }

    private State mState = State.NOT_RUNNING;
    private long mMaxPeriod, mBestBefore;
    private CountDownTimer mTimer = null;

    /** @param max_period Max period to expect heartbeat without fudge factor */
    public Heartbeat(final long max_period) { mMaxPeriod = max_period; }
    protected void beat() {
        mBestBefore = System.currentTimeMillis() + mMaxPeriod;
    }
    public void emit() {}
    /** called when heartbeat not received in time */
    protected abstract void onMissedBeat();
    /** Register for intents - must unregister on stop to prevent leaks
     * @param name to listen for */
    public void localRegister(final LocalBroadcastManager mng, final String name) {
        if (mTimer == null) {
            final IntentFilter filter = new IntentFilter(name);
            mng.registerReceiver(mReceiver, filter);
            start();
        }
        // Set to REGISTERED even when a timer already runs from start, so afterwards stop refuses
        // and localUnregister must be used.
        mState = State.REGISTERED;
    }

    public void localUnregister(final LocalBroadcastManager mng) {
        // A heartbeat started with start has no receiver to unregister, so this call only logs and
        // leaves it running.
        if (mState == State.TIMER_ONLY) {
            Log.a(TAG, "must use stop() instead of localUnregister() to stop hearbeat");
            return;
        }
        mState = State.NOT_RUNNING;
        if (mTimer != null) { stop(); mng.unregisterReceiver(mReceiver); }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            beat();
        }
    };

    private class HeartbeatTimer extends CountDownTimer {
        public HeartbeatTimer(final long millis_in_future, final long granularity) {
            super(millis_in_future, granularity);
            // Starting a timer counts as a beat, so the first check allows a full period.
            beat();
        }

        public void onTick(final long millis) {
            if (System.currentTimeMillis() > mBestBefore) {
                onMissedBeat();
                // Moving the deadline to Long.MAX_VALUE reports each missed period once; only a
                // new beat rearms the check.
                mBestBefore = Long.MAX_VALUE;
            }
        }

        public void onFinish(){}
    }

    public void start() {
        if (mTimer == null) {
            // A Long.MAX_VALUE duration keeps the timer running until stop cancels it, and ticking
            // at twice the max period gives slack before a miss is reported.
            mTimer = new HeartbeatTimer(Long.MAX_VALUE, 2 * mMaxPeriod); mTimer.start();
        }
        mState = State.TIMER_ONLY;
    }

    public void stop() {
        // A broadcast-driven heartbeat is refused here so that its receiver is not left
        // registered.
        if (mState == State.REGISTERED) {
            Log.a(TAG, "must use localUnregister() instead of stop() to stop hearbeat");
            return;
        }
        mState = State.NOT_RUNNING;
        if (mTimer != null) { mTimer.cancel(); mTimer = null; }
    }
}
