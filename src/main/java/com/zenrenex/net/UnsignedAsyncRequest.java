package com.zenrenex.net;

/**
 * An AsyncRequest whose requests are sent without a signature.
 */
public interface UnsignedAsyncRequest<R, S> extends AsyncRequest<R, S> {
}
