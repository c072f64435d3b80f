package com.zenrenex.captcha;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

/**
 * Represents the state of view captcha at any given moment
 */
public class CaptchaState {
    /**
     * May be the placeholder image when no captcha has loaded.
     */
    private final BitmapDrawable mImage;
    /**
     * Null when no captcha has loaded. CaptchaButton.setState then shows the placeholder.
     */
    private final Uri mLastCaptchaUri;
    private final boolean mEnabled;
    /**
     * -1 means no countdown was running when the state was taken.
     */
    private final long mReenableInMs;
    private final int mSeq;

    public CaptchaState(BitmapDrawable image,
                        Uri id,
                        boolean enabled,
                        long reenableInMs,
                        int seq) {
        mImage = image;
        mLastCaptchaUri = id;
        mEnabled = enabled;
        mReenableInMs = reenableInMs;
        mSeq = seq;
    }

    public BitmapDrawable image() {
        return mImage;
    }

    public Uri uri() {
        return mLastCaptchaUri;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public long reenableInMs() {
        return mReenableInMs;
    }

    public int seq() {
        return mSeq;
    }
}
