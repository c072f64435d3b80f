// Stand-in for the outside library class com.devsmart.android.IOUtils, which no registry serves:
// reading a whole stream into memory, as ByteArrayRequest needs.
package com.devsmart.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	private IOUtils() {
	}

	/**
	 * Reads in to its end and returns every byte read. The stream is left open.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
