/*
 * Base for HTTP requests whose whole response body is read into a byte array. Subclasses supply
 * request arguments and handle the bytes; onSuccess does nothing here.
 */
package com.zenrenex.tiles.server_interface.email;

import com.devsmart.android.IOUtils;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.HttpRequest;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class ByteArrayRequest<F extends FlexibleEncapsulator<String, F, ?>> extends HttpRequest<F, byte[]> {
	private static final String TAG = ByteArrayRequest.class.getName();

	public ByteArrayRequest(HttpCmd<F, ?, ?> cmd, String uri) {
		super(cmd, uri);
	}

	@Override
	public void onSuccess(byte[] result) throws SerialiseException {
	}

	@Override
	protected byte[] convert(InputStream in) {

		byte[] image;
		try {
			image = IOUtils.toByteArray(in);
		} catch (IOException e) {
			// A read failure is logged and turned into a null result instead of an exception, so
			// subclasses must treat null bytes as a failed download.
			Log.i(TAG, e);
			image = null;
		}

		return image;
	}
}
