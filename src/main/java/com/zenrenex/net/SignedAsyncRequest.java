package com.zenrenex.net;

/**
 * An AsyncRequest whose requests carry a signature of the sender.
 */
public interface SignedAsyncRequest<R, S> extends AsyncRequest<R, S> {
}
