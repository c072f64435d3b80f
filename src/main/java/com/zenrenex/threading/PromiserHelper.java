/*
 * Wraps a jdeferred DeferredObject: callers resolve or reject it through deferred() and hand out
 * promise(). close blocks until the promise settles, with no limit when the timeout is 0, and
 * otherwise waits at most the timeout in milliseconds.
 */
package com.zenrenex.threading;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class PromiserHelper<A,B,C> implements Promiser<A,B,C> {
    private final Deferred<A,B,C> mDeferred;
    private final long mTimeoutMs;

    public PromiserHelper() {
        mDeferred = new org.jdeferred.impl.DeferredObject<A,B,C>();
        mTimeoutMs = -1;
    }

    public PromiserHelper(final long timeoutMs) {
        mDeferred = new org.jdeferred.impl.DeferredObject<A,B,C>();
        mTimeoutMs = timeoutMs;
    }

    @Override
    public void close() throws Exception {
        if (mTimeoutMs == 0)
            mDeferred.promise().waitSafely();
        else
            mDeferred.promise().waitSafely(mTimeoutMs);
    }

    public org.jdeferred.Deferred<A,B,C> deferred() {
        return mDeferred;
    }

    public Promise<A,B,C> promise() {
        return mDeferred.promise();
    }
}
