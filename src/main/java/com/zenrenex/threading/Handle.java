/*
 * Forwards UI state changes (hold, unhold, pause, continue, remove) to the Slicer registered under
 * this handle's descriptor, by posting Tasks to WorkService whose returned Runnable calls that
 * Slicer. Each instance takes a distinct descriptor from a static counter, and Slicer keys its
 * static registry by it. holdUI(long) starts a StateTimer on its first call and later only pushes
 * back the deadline. When the deadline passes, the timer calls unholdUI; when its 5 second
 * countdown ends first, it is replaced by a renewed timer with the same deadline. noHoldUI
 * suppresses a new hold for 400 ms.
 */
package com.zenrenex.threading;

import alt.android.os.CountDownTimer;

/**
 * Utility class for persisting Slicers across orientation changes.
 */
public class Handle {
    private interface TimeHandler {
        void onEnd();
        void onRenew();
    }

    private static final String TAG = Slicer.TAG;
    private static final long MAX_NO_HOLD_MILLIS = 400;

    /**
     * Each new Handle takes the current value and increments it, so descriptors run 0, 1, 2 in
     * creation order.
     */
    private static int handle = 0;
    private StateTimer holder = null;
    private final int mHandle = handle++;
    // Last call to noHoldUI. Invocations before have no effect
    private long noHoldTime = 0;

    protected void cancelBg() {
        if (Slicer.hasBg(mHandle))
            Slicer.getBg(mHandle).setCancelBg();
    }

    Slicer getSlicerBg() {
        if (Slicer.hasBg(mHandle))
            return Slicer.getBg(mHandle);
        else return null;
    }

    public int getDescriptor() {
        return mHandle;
    }

    private StateTimer getHolder() {
        return holder;
    }

    /**
     * Cancels the running timer before replacing it and starts the new one, so this path never
     * leaves two timers of this handle running.
     */
    private void setHolder(final StateTimer holder) {
        if (this.holder != null) this.holder.cancel();
        this.holder = holder;
        if (this.holder != null) this.holder.start();
    }

    /** Don't hold the UI for a while. Useful when a threaded service is listening via a
     * receiver, and may invoke holdUI. */
    public void noHoldUI() {
        noHoldTime = System.currentTimeMillis();
    }
    public void holdUI(final long length) {
        if (holder == null) {
            // Example: noHoldUI at t=1000 then holdUI at t=1300 gives 300 < 400, so the hold is
            // dropped; at t=1400 it goes ahead. The check runs only when no timer exists, so an
            // ongoing hold is still extended.
            if (System.currentTimeMillis() - noHoldTime < MAX_NO_HOLD_MILLIS) return;
            holdUI(); // this is the first round
            setHolder(new StateTimer(length, new TimeHandler() {
                @Override
                public void onEnd() {
                    unholdUI();
                }
                @Override
                public void onRenew() {
                    // Reads the live holder rather than the timer that fired, so after pauseUI,
                    // contUI or unholdUI cleared it nothing is renewed.
                    final StateTimer timer = getHolder();
                    if (timer != null) setHolder(timer.renew());
                }
            }));
        } else holder.delay(length);
    }
    public void holdUI() {
        WorkService.post(new Task() {
            @Override
            public Runnable work() {
                // The Slicer is looked up when the task's work runs; if none is registered, the
                // returned Runnable does nothing.
                final Slicer task = getSlicerBg();
                return new Runnable() {
                    public void run() {
                        if (task != null) task.holdUI();
                    }
                };
            }
        });
    }
    public void pauseUI() {
        if (holder != null) {
            holder.cancel(); holder = null;
        }
        WorkService.post(new Task() {
            @Override
            public Runnable work() {
                final Slicer task = getSlicerBg();
                return new Runnable() {
                    public void run() {
                        if (task != null) task.pauseUI();
                    }
                };
            }
        });
    }
    /**
     * Acts only while a hold timer exists, so a repeated call, or one after pauseUI or contUI,
     * posts nothing to the Slicer.
     */
    public void unholdUI() {
        if (holder != null) {
            holder.cancel();
            holder = null;
            WorkService.post(new Task() {
                @Override
                public Runnable work() {
                    final Slicer task = getSlicerBg();
                    return new Runnable() {
                        public void run() {
                            if (task != null) task.unholdUI();
                        }
                    };
                }
            });
        }
    }
    public void contUI() {
        if (holder != null) { holder.cancel(); holder = null; }
        WorkService.post(new Task() {
            @Override
            public Runnable work() {
                final Slicer task = getSlicerBg();
                return new Runnable() {
                    public void run() {
                        if (task != null) task.contUI();
                    }
                };
            }
        });
    }
    /**
     * Flags any registered Slicer as cancelled so its next iteration stops, then drops it from the
     * registry; work returns no follow-up Runnable.
     */
    public void removeUI() {
        WorkService.post(new Task() {
            @Override
            public Runnable work() {
                cancelBg();
                if (Slicer.hasBg(getDescriptor()))
                    Slicer.removeBg(getDescriptor());
                return null;
            }
        });
    }

    /**
     * Counts down EXPIRES ms with a tick every length ms, and tracks the deadline separately in
     * bestBefore so delay can move it without restarting the timer.
     */
    private static class StateTimer extends CountDownTimer {

        private static final long EXPIRES = 5000;
        private TimeHandler atEnd;
        private long interval;
        private long bestBefore; // timeout date

        /** Build a new CountDownTimer */
        public StateTimer(final long length, final TimeHandler atEnd$){
            super(EXPIRES, length);
            atEnd = atEnd$;
            interval = length;
            bestBefore = System.currentTimeMillis() + length;
        }

        /** Used by #renew */
        private StateTimer(final long length, final long bestBefore, final TimeHandler atEnd$){
            super(EXPIRES, length);
            atEnd = atEnd$;
            interval = length;
            this.bestBefore = bestBefore;
        }

        private boolean checkFinished() {
            // Example: created at t=0 with length 300, bestBefore is 300; a tick at t=300 does
            // nothing, and a tick at t=600 calls onEnd.
            if (System.currentTimeMillis() > bestBefore) {
                atEnd.onEnd();
                return true;
            } else return false;
        }

        /* check for/persist death */
        public void onTick(final long millis) { checkFinished(); }

        /** @return new timer to start */
        public StateTimer renew() {
            cancel();
            return new StateTimer(interval, bestBefore, atEnd);
        }

        /**
         * When the 5000 ms countdown ends, either the deadline has passed and onEnd fires, or
         * onRenew swaps in a fresh timer that keeps the same deadline.
         */
        public void onFinish(){
            // We might have missed checking the time on the last tick...
            if (!checkFinished())
                atEnd.onRenew();
        }

        /** pushes back the length of the timer. This lets you hold off end instructions,
         * without having to cancel.
         * @param length  Change to the length of time */
        public void delay(final long length) {
            // Sets the deadline length ms from now instead of adding length to the old deadline.
            bestBefore = System.currentTimeMillis() + length;
        }
    }
}
