/*
 * Binds a seek bar, undo and redo buttons and a play/pause button to a SeekModel. User input goes
 * to the model: scrubbing pauses replay and sets the cursor, the repeating undo and redo buttons
 * step it, and play/pause starts or pauses timed replay. The model answers with local broadcasts,
 * which are turned back into seek-bar progress, its maximum and the play/pause icon. Seek-bar
 * progress is the stroke index plus one, so progress 0 means no stroke is shown. Callbacks are
 * wired once setContainer finds the views, and onPause and onResume manage the receivers for both
 * this object and the model.
 */
package com.zenrenex.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zenrenex.ui.AbstractRepeatListener;

public class Seeker {
    private static final String TAG = Seeker.class.getName();
    private int mMaxSize = 0;
    private boolean mListening = false;
    private SeekBar mSeek;
    private ImageButton mUndo;
    private ImageButton mRedo;
    private PlayPauseButton mPlayPause;
    private SeekModel mModel;
    private Context mCtx;
    private BroadcastReceiver onSeekSizeChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            configSeekSize();
        }
    };

    private BroadcastReceiver onPlaying = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress set here reaches onProgressChanged with fromUser false, so it only updates
            // button states and does not pause the model.
            int strokePos = mModel.getPos();
            int progress = stroke2Progress(strokePos);
            mSeek.setProgress(progress);
            // During replay the button shows pause; the check avoids setting an icon that is
            // already shown.
            if (mPlayPause.isPlayShown()) {
                mPlayPause.setPlay(false);
            }
        }
    };
    private BroadcastReceiver onStopped = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int strokePos = mModel.getPos();
            int progress = stroke2Progress(strokePos);
            mSeek.setProgress(progress);
            if (!mPlayPause.isPlayShown()) {
                mPlayPause.setPlay(true);
            }
        }
    };
    private final static int REPEAT_INITIAL_DELAY = 500;
    private final static int REPEAT_PERIOD = 50;
    /**
     * 25 s, which SeekModel.getPlayTime divides by 8 before scaling by the log of the stroke
     * count.
     */
    private static final int PLAY_TIME = 25*1000;

    public Seeker(Context ctx, SeekModel model) {
        mCtx = ctx;
        mModel = model;
    }

    public Seeker(Context ctx, SeekModel model, View container) {
        this(ctx, model);
        setContainer(container);
    }

    private void setupCallbacks() {
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only drags by the user move the model; programmatic progress changes still
                // refresh the buttons.
                if (fromUser) {
                    // Pauses replay first so the timer does not overwrite the dragged position.
                    stop();
                    mModel.setPos(progress2Stroke(progress));
                }
                enableButtons(progress);
            }
        });
        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon shown decides the action: a play icon means nothing is playing.
                if (mPlayPause.isPlayShown()) {
                    play();
                } else {
                    stop();
                }
            }} );
        mUndo.setOnTouchListener(new AbstractRepeatListener(
                REPEAT_INITIAL_DELAY, REPEAT_PERIOD) {

            @Override
            public void onClick(View v) {
                mModel.backOne();
                // Re-reads the model position instead of adding one, since forwardOne can skip a
                // start stroke and backOne stops at -1.
                mSeek.setProgress(stroke2Progress(mModel.getPos()));
            }
        });
        mRedo.setOnTouchListener(new AbstractRepeatListener(
                REPEAT_INITIAL_DELAY, REPEAT_PERIOD) {

            @Override
            public void onClick(View v) {
                mModel.forwardOne();
                mSeek.setProgress(stroke2Progress(mModel.getPos()));
            }
        });
        // Sizes the bar from the current model before the receivers are registered.
        configSeekSize();
        onResume();
    }

    public Seeker setModel(SeekModel model) {
        mModel = model;
        setupCallbacks();
        return this;
    }

    public Seeker setContainer(View rootView) {
        // All four views must exist under rootView, because setupCallbacks uses each of them.
        mPlayPause = (PlayPauseButton) rootView.findViewById(R.id.play_pause);
        mUndo = (ImageButton) rootView.findViewById(R.id.undo);
        mRedo = (ImageButton) rootView.findViewById(R.id.redo);
        mSeek = (SeekBar) rootView.findViewById(R.id.seekBar);
        setupCallbacks();
        return this;
    }

    private void configSeekSize() {
        // The maximum progress is the stroke count (getMax() + 1), or 0 when the StrokeOps is
        // gone, since getMax then returns -1.
        int newMax = stroke2Progress(mModel.getMax());
        mMaxSize = newMax;
        mSeek.setMax(newMax);
        int pos = stroke2Progress(mModel.getPos());
        mSeek.setProgress(pos);
        enableButtons(pos);
    }

    private void enableButtons(int progress) {
        mUndo.setEnabled(progress > 0);
        // With 5 strokes the bar runs from 0 to 5: undo is disabled at 0, redo at 5, and play
        // needs at least one stroke.
        mRedo.setEnabled(progress < mMaxSize);
        mPlayPause.setEnabled(mMaxSize > 0);
    }

    private void stop() {
        mPlayPause.setPlay(true);
        // Pauses rather than stops the model, so the cursor stays where the user left it.
        mModel.pause();
    }

    private void play() {
        play(PLAY_TIME);
    }

    public void play(int playTime) {
        mPlayPause.setPlay(false);
        mModel.play(playTime);
    }

    private int progress2Stroke(int progress) {
        // Inverse of stroke2Progress: progress 0 gives stroke -1, the state before the first
        // stroke.
        return progress - 1;
    }

    private int stroke2Progress(int strokePos) {
        return strokePos + 1;
    }

    public void onPause() {
        if (mListening) {
            LocalBroadcastManager b = LocalBroadcastManager.getInstance(mCtx);
            b.unregisterReceiver(onSeekSizeChange);
            b.unregisterReceiver(onPlaying);
            b.unregisterReceiver(onStopped);
            // The model's own receiver is unregistered together with this object's three.
            mModel.onPause();
            mListening = false;
        }
    }

    public void onResume() {
        if (!mListening) {
            LocalBroadcastManager b = LocalBroadcastManager.getInstance(mCtx);
            b.registerReceiver(onPlaying,
                    new IntentFilter(SeekModel.PLAYING));
            b.registerReceiver(onStopped,
                    new IntentFilter(SeekModel.STOPPED));
            b.registerReceiver(onSeekSizeChange, new IntentFilter(
                    SeekModel.SEEK_SIZE_CHANGED));
            mModel.onResume();
            mListening = true;
        }
    }

    /**
     * Saves the state of the current SeekModel on the Bundle
     *
     * @param outState Bundle to store the data
     * @see SeekModel#onSaveInstanceState(Bundle)
     */
    public void onSaveInstanceState(Bundle outState) {
        mModel.onSaveInstanceState(outState);
    }
}
