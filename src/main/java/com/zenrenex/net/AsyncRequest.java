/*
 * Pairs building a request with handling its response, where either step may fail to serialise.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.SerialiseException;

public interface AsyncRequest<R, S> {
	public R getRequest() throws SerialiseException;
	public void onResponse(S pResp) throws SerialiseException;
}
