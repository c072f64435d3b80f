/*
 * A seek bar mapping progress 0 to 199 onto a brush size in two linear pieces: the lower half of
 * the range covers sizes up to a half size, the upper half from there to the maximum. User moves
 * update the size and broadcast it locally; setBrushSize and resizing move the thumb without
 * broadcasting. It stays disabled until setMaxSize is called, and its on and off switch broadcast
 * show and hide for ExpandableBrushView.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zenrenex.util.OnOffSwitch;

public class BrushBar extends SeekBar implements OnOffSwitch {

    public static final int HALF_PROGRESS = 100;
    private static final int MAX_PROGRESS = 200;
    private static final int HALF_SIZE = 30;

    private static final String TAG = BrushBar.class.getName();

    public static final String BRUSH_SIZE_CHANGE_INTENT = TAG + ".brush_size_change";
    public static final String BRUSH_SIZE = TAG + ".brush_size";

    private float mMaxSize = 1;
    private Context mCtx;

    private float mBrushSize = 1;

    public void setMaxSize(float maxSize) {
        // Only half the given value is kept as the maximum size.
        mMaxSize = maxSize / 2;
        if (!isEnabled()) {
            setEnabled(true);
        }
    }

    public void setBrushSize(float brushSize) {
        mBrushSize = brushSize;
        // Progress set from code arrives with fromUser false, so the listener sends no broadcast.
        setProgress(size2Progress(brushSize));
    }

    public BrushBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
        mCtx = context;
        setMax(MAX_PROGRESS - 1);
        setOnSeekBarChangeListener(mListener);
    }

    private OnSeekBarChangeListener mListener = new SeekTriggerListener(this) {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
            if (fromUser) {
                mBrushSize = progress2Size(progress);
                emitBrushSizeChange();
            }
		}
	};

    private void emitBrushSizeChange() {
        Intent i = new Intent(BRUSH_SIZE_CHANGE_INTENT);
        i.putExtra(BRUSH_SIZE, mBrushSize);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    private float getHalfSize() {
        return getHalfSize(mMaxSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumb is placed again from the stored size whenever the view is resized.
        setProgress(size2Progress(mBrushSize));
    }

    /**
     * With maxSize 100 the half size is 30, so progress 50 gives 15, and progress 150 gives 0.5 *
     * (100 - 30) + 30 = 65; results below 1 are raised to 1.
     */
    public static float progress2Size(int progress, float maxSize) {
        float res;
        float halfSize = getHalfSize(maxSize);
        if (progress < HALF_PROGRESS) {
            res = (progress * halfSize) / HALF_PROGRESS;
        } else {
            res = (((progress - HALF_PROGRESS) / (float) (MAX_PROGRESS - HALF_PROGRESS)) * (maxSize - halfSize)) + halfSize;
        }
        return Math.max(res, 1);
    }

    private float progress2Size(int progress) {
        return progress2Size(progress, mMaxSize);
    }

    private int size2Progress(float size) {
        // Sizes above the maximum pin to the last progress, 199. With max 100, size 65 gives
        // round(35 / 70 * 100) + 100 = 150, inverting progress2Size.
        if (size > mMaxSize) {
            return MAX_PROGRESS - 1;
        }

        int progress;
        float halfSize = getHalfSize();
        if (size < halfSize) {
            progress = Math.round((size * HALF_PROGRESS) / halfSize);
        } else {
            progress = Math.round((((size - halfSize) / (mMaxSize - halfSize)) * (float) HALF_PROGRESS) + HALF_PROGRESS);
        }

        return progress;
    }

    public void emitHide() {
        Intent i = new Intent(ExpandableBrushView.HIDE);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    public void emitShow() {
        Intent i = new Intent(ExpandableBrushView.SHOW);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    @Override
    public void on() {
        emitShow();
    }

    @Override
    public void off() {
        emitHide();
    }

    /**
     * The half size is 30 when the maximum exceeds 30, else half the maximum, so a maximum of 40
     * gives 20.
     */
    private static float getHalfSize(float maxSize) {
        if (HALF_SIZE < maxSize) {
            return HALF_SIZE;
        } else {
            return maxSize / 2;
        }
    }
}
