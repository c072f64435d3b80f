/*
 * An ImageButton that shows a captcha image from an async factory, falls back to a replay
 * placeholder, and reports changes by local broadcast. activate and refresh start a request tagged
 * with a growing sequence number. The image or placeholder goes through install, which scales the
 * bitmap and broadcasts REFRESHED_INTENT with a delay, while failures other than cancellation also
 * broadcast REFRESH_ERROR_INTENT. Enabling is split between a requested flag and an EnableTimer
 * countdown: while the countdown runs, setEnabled only records the request, and the countdown's
 * finish applies it. View state travels through CaptchaParcelable, and the countdown travels
 * separately through a Bundle via saveTimer and restoreTimer.
 */
package com.zenrenex.captcha;

import alt.android.os.CountDownTimer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import com.zenrenex.R;
import com.zenrenex.ui.CancelledException;
import com.zenrenex.ui.RetryInException;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.AsyncFactory;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CaptchaButton extends ImageButton {
    /**
     * Sequence tag that CaptchaFactory uses when it cancels a pending request while saving state;
     * mSeq starts at 0 and only grows, so nextSeq does not hand this value out unless the int
     * wraps.
     */
    public final static int INVALID_SEQUENCE = -1;

    /**
     * Action and extra names are the class name plus a suffix, which keeps them apart from other
     * components' keys; install sends this action after every image change, with CAPTCHA_DELAY_MS.
     */
    public static final String REFRESHED_INTENT;

    static {
        REFRESHED_INTENT = CaptchaButton.class.getName() + ".refresh";
    }

    /**
     * Sent by next on any failure except CancelledException, with SEQUENCE and ERROR_MSG extras.
     */
    public static final String REFRESH_ERROR_INTENT;

    static {
        REFRESH_ERROR_INTENT = CaptchaButton.class.getName() + ".refresh_error";
    }

    /**
     * Correlation ID used to track changes
     */
    public static final String SEQUENCE;

    static {
        SEQUENCE = CaptchaButton.class.getName() + ".seq";
    }

    /**
     * Error message
     */
    public static final String ERROR_MSG;

    static {
        ERROR_MSG = CaptchaButton.class.getName() + ".error";
    }

    /**
     * Milliseconds until the next captcha refresh is enabled
     */
    public static final String CAPTCHA_DELAY_MS;
    private static final String TAG = CaptchaButton.class.getName();

    static {
        CAPTCHA_DELAY_MS = CaptchaButton.class.getName() + ".captcha_delay_ms";
    }

    private final Context mCtx;
    private final Resources mRes;
    // shown when no captcha has loaded
    private final Ii<Uri, BitmapDrawable> mPlaceholder;
    /**
     * Source of new captchas; it is null before activate and after reset, and then refresh only
     * advances the sequence.
     */
    private AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> mRefresher;
    private Uri mLastCaptchaUri = null;
    private BitmapDrawable mLastDrawable;
    // remaining time in repeat interval, measured in ms
    private long mReenableInMs = -1L;
    private EnableTimer mTimer;
    /* Whether the button is enabled or pending a timeout and re-enable */
    private boolean mEnabled = true;
    /**
     * Next sequence number to hand out.
     */
    private int mSeq = 0;

    public CaptchaButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets the framework call onSaveInstanceState and onRestoreInstanceState here; Android
        // also needs the view to have an id for that.
        setSaveEnabled(true);

        mCtx = context;
        mRes = context.getResources();

        mPlaceholder = new Ii<>(null, (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_replay_white_36dp));
        // Starting with the placeholder drawable gives state() and onSaveInstanceState an image
        // before any install.
        mLastDrawable = mPlaceholder.snd();
        setScaleType(ScaleType.CENTER_INSIDE);
        // mReenableInMs is still -1, so this disables the view itself and also records false as
        // the requested state.
        setEnabled(false);
    }

    public Uri captchaUri() {
        return mLastCaptchaUri;
    }

    /**
     * Until activate runs again, clicks and refresh calls only bump the sequence number.
     */
    public void reset() {
        mLastCaptchaUri = null;
        mRefresher = null;
        // observers are notified of the placeholder with no delay
        install(mPlaceholder, 0);
    }

    /**
     * Stores the source and makes clicks call refresh, then returns the sequence number of the
     * request it starts; when an image is already shown and forceNetwork is false, it keeps that
     * image and only returns a fresh number.
     */
    public int activate(AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> refresher, boolean forceNetwork) {
        mRefresher = refresher;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        if (mLastCaptchaUri == null || forceNetwork) {
            return refresh();
        } else {
            return nextSeq();
        }
    }

    public int refresh() {
        if (mRefresher == null) {
            return nextSeq();
        }

        return next(mRefresher);
    }

    /**
     * Displays the captcha image and notifies listeners of the change
     */
    private void install(Ii<Uri, BitmapDrawable> captcha, long delay) {
        mLastCaptchaUri = captcha.fst();
        mLastDrawable = captcha.snd();

        // scale images to the same size
        DisplayMetrics dim = mCtx.getResources().getDisplayMetrics();
        // The 160 and 45 dp bounds converted to pixels, e.g. 320f and 90f at density 2.0.
        Ii<Float, Float> scaledDim = new Ii<>(dim.density * 160f, dim.density * 45f);
        Bitmap image = captcha.snd().getBitmap();
        Ii<Integer, Integer> imageDim = new Ii<>(image.getWidth(), image.getHeight());

        Matrix matrix = new Matrix();
        // Both axes use the same factor, scaledDim.snd() over imageDim.snd(), so the aspect ratio
        // is kept; the Float numerator makes this a float division, e.g. 90f / 30 gives 3.0.
        matrix.postScale(scaledDim.snd() / imageDim.snd(), scaledDim.snd()
                / imageDim.snd());
        // A filtered, scaled copy is displayed, while mLastDrawable keeps the unscaled original
        // that state() and saving use.
        Bitmap resized = Bitmap.createBitmap(image, 0, 0, imageDim.fst(),
                imageDim.snd(), matrix, true);

        setImageBitmap(resized);

        // Listeners hear of every change, the placeholder included; the delay is only reported,
        // and install starts no timer.
        emitCaptchaChange(delay);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state made by onSaveInstanceState below; any other Parcelable
        // throws ClassCastException.
        CaptchaParcelable captchaParcelable = (CaptchaParcelable) state;
        super.onRestoreInstanceState(captchaParcelable.getSuperState());
        setState(captchaParcelable.state());
    }

    public CaptchaState state() {
        return new CaptchaState(mLastDrawable,
                                mLastCaptchaUri,
                                mEnabled,
                                mReenableInMs,
                                mSeq);
    }

    public void setState(CaptchaState state) {
        // A missing state or one without a uri shows the placeholder and enables the button;
        // otherwise the saved image returns with no delay and the saved flag goes through
        // setEnabled, so a running countdown still holds the view disabled, and the countdown
        // itself comes back through restoreTimer.
        if (state == null || state.uri() == null) {
            install(mPlaceholder, 0L);
            setEnabled(true);
        } else {
            install(new Ii<>(state.uri(), state.image()), 0);
            setEnabled(state.enabled());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new CaptchaParcelable(superState,
                                     mLastCaptchaUri,
                                     mLastDrawable,
                                     mEnabled,
                                     mReenableInMs,
                                     mSeq);
    }

    /**
     * The pause, resume and save calls do nothing until a countdown has been created.
     */
    public void pauseTimer() {
        if (mTimer != null)
            mTimer.pause();
    }

    public void resumeTimer() {
        if (mTimer != null)
            mTimer.resume();
    }

    public void saveTimer(Bundle b) {
        if (mTimer != null)
            mTimer.toBundle(b);
    }

    public void restoreTimer(Bundle b) {
        // Rebuilds the countdown from a Bundle written by saveTimer, which disables the view at
        // once; with no saved timer the reference is dropped.
        if (CountDownTimer.containsTimer(b)) {
            mTimer = new EnableTimer(b);
        } else {
            mTimer = null;
        }
    }

    private int nextSeq() {
        // Post-increment: with mSeq at 4 it returns 4 and leaves 5.
        return mSeq++;
    }

    private int next(AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> factory) {
        // The number is taken before the request starts and is returned at once, so a caller can
        // match a later REFRESH_ERROR_INTENT's SEQUENCE extra to this request.
        final int seq = nextSeq();
        factory.inst(new Ii<>(mRes, seq))
                .then(new DoneCallback<Ii<Uri, BitmapDrawable>>() {
                    @Override
                    public void onDone(Ii<Uri, BitmapDrawable> result) {
                        install(result, 0L);
                    }
                }, new FailCallback<Ii<Integer, ? extends Exception>>() {
                    @Override
                    public void onFail(Ii<Integer, ? extends Exception> result) {
                        Exception e = result.snd();
                        // Cancellations come from a newer request or from saving state; they
                        // neither broadcast nor replace the image on screen.
                        if (e instanceof CancelledException) {
                            // pass, silently
                        } else {
                            Log.e(TAG, e);
                            // The broadcast carries the sequence that the factory attached to this
                            // failure, which may be older than the latest one handed out.
                            emitRefreshError(result.fst(), e.getMessage());

                            long delay = 0L;
                            // A delay is only set when the exception is both a RevertException and
                            // a RetryInException; interval() times 1000, e.g. 30 gives 30000 ms in
                            // the broadcast.
                            if (e instanceof RevertException &&
                                e instanceof RetryInException) {
                                // compute any delay
                                delay = ((RetryInException) e).interval() *
                                        1000;
                            }
                            // The placeholder replaces the current image, and the delay only goes
                            // into the REFRESHED_INTENT extra.
                            install(mPlaceholder, delay);
                        }
                    }
                });
        return seq;
    }

    /**
     *
     * @param enabled Whether the button is enabled or not
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The request is always recorded, but it reaches the view only while mReenableInMs is
        // negative, meaning no countdown is running; during a countdown the view stays disabled
        // and EnableTimer.onFinish applies the last recorded value.
        mEnabled = enabled;
        if (mReenableInMs < 0L)
            super.setEnabled(enabled);
    }

    /**
     * Starts a countdown timer for the given milliseconds and re-enables the captcha button only
     * if it has been previously enabled
     *
     * @param millisInFuture Milliseconds in future to run the countdown timer for
     */
    public void startEnableTimer(long millisInFuture) {
        // ignore negative values
        if (millisInFuture < 0L)
            return;

        // Set before the timer starts, so from here on setEnabled only records its value.
        mReenableInMs = millisInFuture;
        mTimer = new EnableTimer(millisInFuture);
        mTimer.start();
    }

    /**
     * Broadcast event to notify UI of changes
     */
    private void emitCaptchaChange(long enableInMs) {
        Intent intent = new Intent(REFRESHED_INTENT);
        intent.putExtra(CAPTCHA_DELAY_MS, enableInMs);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Broadcast an error to UI components
     */
    private void emitRefreshError(Integer seq, String errMsg) {
        Intent intent = new Intent(REFRESH_ERROR_INTENT);
        intent.putExtra(SEQUENCE, seq);
        intent.putExtra(ERROR_MSG, errMsg);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Countdown that keeps the view disabled and then restores the requested state; its 1500 ms
     * ticks only refresh mReenableInMs.
     */
    private class EnableTimer extends CountDownTimer {
        public EnableTimer(long millisInFuture) {
            super(millisInFuture, 1500L);
            // Calls the ImageButton's setEnabled directly, bypassing the override, so mEnabled
            // keeps the requested state.
            CaptchaButton.super.setEnabled(false);
        }

        private EnableTimer(Bundle b) {
            // A restored countdown holds the view disabled until onFinish; onTick sets the time
            // left.
            super(b);
            // Any non-negative value makes setEnabled wait for onFinish; 0 stands until the first
            // tick.
            mReenableInMs = 0L;
            CaptchaButton.super.setEnabled(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mReenableInMs = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            // Back to -1 so setEnabled reaches the view again; e.g. a setEnabled(false) made
            // during the countdown leaves the button disabled here.
            mReenableInMs = -1L;
            if (mEnabled)
                CaptchaButton.super.setEnabled(true);
        }
    }
}
