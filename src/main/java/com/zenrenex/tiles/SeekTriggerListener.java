/*
 * Turns an OnOffSwitch on only after a seek-bar touch has lasted 150 ms and turns it off as soon
 * as the touch ends, leaving onProgressChanged to subclasses.
 */
package com.zenrenex.tiles;

import alt.android.os.CountDownTimer;

import android.widget.SeekBar;

import com.zenrenex.util.OnOffSwitch;

public abstract class SeekTriggerListener implements SeekBar.OnSeekBarChangeListener {
    private CountDownTimer mTimer;
    private static final int TIME_OUT = 150;
    private OnOffSwitch mSwitch;

    public SeekTriggerListener(OnOffSwitch ooSwitch) {
        mSwitch = ooSwitch;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The tick interval far exceeds TIME_OUT, so only onFinish matters; any earlier pending
        // timer is cancelled first.
        mTimer = new CountDownTimer(TIME_OUT, Integer.MAX_VALUE) {
            public void onFinish() {
                mSwitch.on();
            }

            public void onTick(long millisUntilFinished) {
            }
        };
        mTimer.start();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mSwitch.off();
    }
}
