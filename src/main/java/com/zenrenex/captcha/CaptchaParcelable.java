/*
 * Stores a CaptchaButton's image, uri, enabled flag, countdown value and sequence in the view's
 * saved state as one CaptchaState. The image is written as PNG bytes only when a uri is set, and
 * restoring rebuilds it from those bytes.
 */
package com.zenrenex.captcha;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Represents a parcel that packages view captcha state information
 */
public class CaptchaParcelable extends View.BaseSavedState {
    /**
     * The framework rebuilds saved states through this, which calls the private Parcel
     * constructor.
     */
    public static final Creator<CaptchaParcelable> CREATOR =
            new Creator<CaptchaParcelable>() {
                @Override
                public CaptchaParcelable createFromParcel(Parcel source) {
                    return new CaptchaParcelable(source);
                }

                @Override
                public CaptchaParcelable[] newArray(int size) {
                    return new CaptchaParcelable[size];
                }
            };
    private CaptchaState mState;

    CaptchaParcelable(Parcelable superState, Uri id, BitmapDrawable asset, boolean enabled, long reenableInMs, int seq) {
        super(superState);
        mState = new CaptchaState(asset,
                id,
                enabled,
                reenableInMs,
                seq);
    }

    /**
     * Reads in the order writeToParcel writes: uri, image bytes, enabled flag, reenableInMs, seq;
     * a change to one side needs the same change to the other.
     */
    private CaptchaParcelable(Parcel in) {
        super(in);
        Uri id = in.readParcelable(Uri.class.getClassLoader());
        // Null resources select the default density, and null bytes yield a null image.
        mState = new CaptchaState(CaptchaState.fromBytes(null, in.createByteArray()),
                id,
                in.readInt() != 0,
                in.readLong(),
                in.readInt());
    }

    public CaptchaState state() {
        return mState;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(mState.uri(), flags);
        // The image goes as PNG, and only with its uri; without one the placeholder is shown.
        out.writeByteArray(mState.uri() == null ? null : CaptchaState.toBytes(mState.image()));
        // Written as 1 or 0; any nonzero value reads back as true.
        out.writeInt(mState.enabled() ? 1 : 0);
        out.writeLong(mState.reenableInMs());
        out.writeInt(mState.seq());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
