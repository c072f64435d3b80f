package com.zenrenex.captcha;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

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

    /**
     * The image as PNG bytes, as saved state keeps it; null for no image.
     */
    @SuppressWarnings("deprecation")
    public static byte[] toBytes(BitmapDrawable drawable) {
        if (drawable == null) {
            return null;
        }
        final Bitmap bm = drawable.getBitmap();
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The image that toBytes saved, for the resources' density (the default one when null); null
     * for no bytes.
     */
    public static BitmapDrawable fromBytes(Resources res, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapDrawable(res, bitmap);
    }
}
