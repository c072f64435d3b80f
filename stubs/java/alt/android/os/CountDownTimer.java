// Stand-in for the outside library class alt.android.os.CountDownTimer, which no registry serves:
// android.os.CountDownTimer's behaviour plus pause/resume and saving into a Bundle.
package alt.android.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts down to a time in the future, calling onTick every countDownInterval ms on the main
 * thread and onFinish when the time is up, as android.os.CountDownTimer does. A running timer can
 * also be paused and resumed, and its remaining time saved in a Bundle; a timer made from that
 * Bundle starts out paused, so resume() carries on the countdown.
 */
public abstract class CountDownTimer {
    private static final String TAG = CountDownTimer.class.getName();
    private static final String REMAINING = TAG + ".remaining", INTERVAL = TAG + ".interval";
    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;

    /** Elapsed-realtime at which the countdown ends; valid while running. */
    private long mStopTimeInFuture;
    /** Time left when paused. */
    private long mPausedRemaining;
    private boolean mRunning = false;
    private boolean mPaused = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Makes a paused timer from the time left and interval that toBundle saved. Check
     * containsTimer(saved) first.
     */
    public CountDownTimer(Bundle saved) {
        this(saved.getLong(REMAINING), saved.getLong(INTERVAL));
        mPausedRemaining = mMillisInFuture;
        mPaused = true;
    }

    /**
     * True if the bundle (which may be null) holds a timer saved by toBundle.
     */
    public static boolean containsTimer(Bundle b) {
        return b != null && b.containsKey(REMAINING) && b.containsKey(INTERVAL);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts (or restarts) the countdown from the full millisInFuture.
     */
    public final synchronized CountDownTimer start() {
        mPaused = false;
        run(mMillisInFuture);
        return this;
    }

    public final synchronized void cancel() {
        mRunning = false;
        mPaused = false;
        mHandler.removeMessages(MSG);
    }

    /**
     * Stops a running countdown, keeping the time left for resume(). Does nothing otherwise.
     */
    public final synchronized void pause() {
        if (mRunning) {
            mPausedRemaining = Math.max(0L, mStopTimeInFuture - SystemClock.elapsedRealtime());
            mRunning = false;
            mPaused = true;
            mHandler.removeMessages(MSG);
        }
    }

    /**
     * Carries on a paused countdown with the time it had left. Does nothing otherwise.
     */
    public final synchronized void resume() {
        if (mPaused) {
            mPaused = false;
            run(mPausedRemaining);
        }
    }

    /**
     * Saves the time left and the interval of a running or paused timer. A timer that has
     * finished, was cancelled or never started removes any saved timer from the bundle instead.
     */
    public final synchronized void toBundle(Bundle b) {
        long remaining;
        if (mRunning) {
            remaining = Math.max(0L, mStopTimeInFuture - SystemClock.elapsedRealtime());
        } else if (mPaused) {
            remaining = mPausedRemaining;
        } else {
            b.remove(REMAINING);
            b.remove(INTERVAL);
            return;
        }
        b.putLong(REMAINING, remaining);
        b.putLong(INTERVAL, mCountdownInterval);
    }

    private void run(long millisLeft) {
        mHandler.removeMessages(MSG);
        if (millisLeft <= 0L) {
            mRunning = false;
            onFinish();
            return;
        }
        mRunning = true;
        final long now = SystemClock.elapsedRealtime();
        // Long.MAX_VALUE means "until cancelled", so the sum saturates rather than overflows.
        mStopTimeInFuture = millisLeft > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millisLeft;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                if (!mRunning) {
                    return;
                }
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0L) {
                    mRunning = false;
                    onFinish();
                    return;
                }
                final long tickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // onTick may have cancelled or paused the timer.
                if (!mRunning) {
                    return;
                }
                final long tickTime = SystemClock.elapsedRealtime() - tickStart;
                long delay;
                if (millisLeft < mCountdownInterval) {
                    // Only the last stretch is left: wake up when it ends.
                    delay = Math.max(0L, millisLeft - tickTime);
                } else {
                    // Keep ticks on the interval, skipping any that onTick overran.
                    delay = mCountdownInterval - tickTime;
                    while (delay < 0L) {
                        delay += mCountdownInterval;
                    }
                }
                sendMessageDelayed(obtainMessage(MSG), delay);
            }
        }
    };
}
