/*
 * Runs one HTTP request synchronously: the AsyncRequest supplies the request, the client executes
 * it, and the elapsed network time is logged. The response is passed to onResponse wrapped in an
 * ExceptionResponse, so the handler can record an IOException instead of throwing it. Any recorded
 * exception is thrown once onResponse returns.
 */
package com.zenrenex.net;

import android.os.SystemClock;

import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class ClientThread {
	private static final String TAG = ClientThread.class.getName();

	public static void request(HttpClient pClient, final AsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> pR) throws SerialiseException, IOException {
		HttpUriRequest r = pR.getRequest();
		try {
			long time = SystemClock.elapsedRealtime();
			final HttpResponse response = pClient.execute(r);
			Log.i(TAG, "network time: " + (SystemClock.elapsedRealtime() - time));
			ExceptionResponse<HttpResponse, IOException> exRes = new ExceptionResponse<HttpResponse, IOException>() {
				private IOException mException = null;
				public HttpResponse getResponse() {
					return response;
				}
				public void setException(IOException pE) {
					// Only the first recorded exception is kept and later ones are just logged, so
					// the caller sees the earliest failure.
					if (mException == null)
						mException = pE;
					else
						Log.e(TAG, "onResponse.setException. subsequent exception found: " + pE.getMessage());
				}
				public IOException getException() {
					return mException;
				}
			};
			pR.onResponse(exRes);
			if (exRes.getException() != null)
				throw exRes.getException();
		} catch (ClientProtocolException e) {
			// Protocol errors are logged and rethrown to the caller.
			Log.e(TAG, e);
			throw e;
		}
	}
}
