package com.zenrenex.tiles;

/**
 * Represents a valid Mime type. Splits the major type and then the rest, which is not further
 * dealt with by this class
 */
public class MimeType {

    public static final String TAG = MimeType.class.getName();

    /**
     * The major type e.g. image, audio, video, application.
     */
    private final String mType;
    /**
     * The rest, may be vnd. Or experimental
     */
    private final String mSubType;

    public MimeType(String s) {
        // "image/png" gives ["image", "png"]. "text", "a/b/c" and "image/" all fail the length
        // check.
        String[] split = s.split("/");
        if (split.length != 2) {
            throw new IllegalArgumentException(s + " is not a valid mime type");
        }
        this.mType = split[0];
        this.mSubType = split[1];
    }

    /**
     * No validation here, and either part may be null.
     */
    public MimeType(String type, String subType) {
        this.mType = type;
        this.mSubType = subType;
    }

    public String type() {
        return mType;
    }

    public String subType() {
        return mSubType;
    }

    @Override
    public String toString() {
        return mType + '/' + mSubType;
    }
}
