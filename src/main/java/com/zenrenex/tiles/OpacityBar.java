/*
 * Maps a seek position from 0 to 256 onto an opacity from 0 to 255 along a square curve, which
 * gives finer control at low opacity. Only user drags broadcast the new opacity. setOpacity moves
 * the thumb through the inverse square-root mapping without broadcasting. on and off broadcast
 * ExpandableBrushView's show and hide actions.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zenrenex.util.OnOffSwitch;

/**
 * Seek bar for the brush opacity. User changes are broadcast as opacity change intents.
 */
public class OpacityBar extends SeekBar implements OnOffSwitch {

    private final static String TAG = OpacityBar.class.getName();

    public final static String OPACITY_CHANGE_INTENT = TAG + ".opacity_change";
    public final static String OPACITY = TAG + ".opacity";

    /**
     * Starts at full opacity, 255, until setOpacity or a drag changes it.
     */
    private int mOpacity = 0xff;
    private Context mCtx;

    private final static int MAX_PROGRESS = 256;
    /**
     * Multiplying by this divides by 256 in floating point, as the square curve requires.
     */
    private final static float MAX_PROG_CONVERTOR = 1 / (float) MAX_PROGRESS;

    private OnSeekBarChangeListener mListener = new SeekTriggerListener(this) {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUserAction) {
            if(fromUserAction) {
                // opac = prog^2/maxProg
                mOpacity = progress2Opacity(progress);
                emitOpacityChange();
            }
        }
    };



    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;

        // With a maximum of MAX_PROGRESS, the end of the bar gives full opacity.
        this.setMax(MAX_PROGRESS);
        this.setOnSeekBarChangeListener(mListener);
    }

    public void setOpacity(int opac) {
        mOpacity = opac;
        setProgress(opacity2Progress(opac));
    }


    private void emitOpacityChange() {
        Intent intent = new Intent(OPACITY_CHANGE_INTENT);
        intent.putExtra(OPACITY, mOpacity);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    private int opacity2Progress(int opac) {
        float scal = (float)opac;
        scal *= MAX_PROGRESS;
        // Inverse of progress2Opacity. An opacity of 64 gives sqrt(16384) = 128, which maps back
        // to 64. An opacity of 255 gives sqrt(65280), about 255.5, truncated to 255.
        return (int) Math.sqrt(scal);
    }

    public void emitHide() {
        Intent intent = new Intent(ExpandableBrushView.HIDE);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void emitShow() {
        Intent intent = new Intent(ExpandableBrushView.SHOW);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void on() {
        emitShow();
    }

    @Override
    public void off() {
        emitHide();
    }

    private int progress2Opacity(int progress) {
        // The cap matters only at the end of the bar: progress 256 gives 256 * 256 / 256 = 256,
        // clamped to 255, while progress 255 gives 65025 / 256, truncated to 254.
        return Math.min(0xff, (int) (progress * progress * MAX_PROG_CONVERTOR));
    }
}
