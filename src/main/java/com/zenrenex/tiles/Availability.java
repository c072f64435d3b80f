/*
 * Two publication states, each with a display name returned by toString and a position in
 * IDX_2_AVAILABILITY that idx() finds on first call and caches.
 */
package com.zenrenex.tiles;

public enum Availability {
    UNPUBLISHED("unpublished"),
    PUBLISHED("published");

    public static Availability[] IDX_2_AVAILABILITY = new Availability[]{UNPUBLISHED, PUBLISHED};

    private final String mName;

    private int mIdx = -1;


    Availability(String s) {
        mName = s;
    }

    /**
     * Linear search done once per constant, with -1 meaning not yet found; a constant absent from
     * the array throws IllegalStateException.
     */
    public int idx() {
        if (mIdx == -1) {
            for (int i = 0; i < IDX_2_AVAILABILITY.length; i++) {
                if (this == IDX_2_AVAILABILITY[i]) {
                    mIdx = i;
                    break;
                }
            }
            if (mIdx < 0) {
                throw new IllegalStateException("unrecognised availability: " + this);
            }
        }

        return mIdx;
    }

    @Override
    public String toString() {
        return mName;
    }
}
