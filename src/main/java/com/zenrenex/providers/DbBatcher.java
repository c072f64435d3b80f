/*
 * Tells a realtime caller to skip work when the provider's shared epoch has not advanced since
 * this batcher's last check. Non-realtime calls are never skipped.
 */
package com.zenrenex.providers;

import com.zenrenex.util.Log;

public class DbBatcher {
    private long epoch=0;
    private static final String TAG="zenrenex.DbBatcher";
    public boolean skip(boolean pRealtime) {
        if(!pRealtime) return false;
        if (epoch>=DbProvider.epoch) {
            Log.v(TAG,"done true. "+epoch+" provider: "+DbProvider.epoch);
            return true; // Already caught up with the provider's epoch
        }
        Log.v(TAG,"done false. "+epoch+" provider: "+DbProvider.epoch);
        // Remembering the epoch just seen makes the next realtime call skip until DbProvider.epoch
        // moves past it.
        epoch=DbProvider.epoch;
        return false;
    }
}
