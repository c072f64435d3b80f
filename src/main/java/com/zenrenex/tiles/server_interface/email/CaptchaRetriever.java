/*
 * Fetches a captcha image with a GET and takes the captcha's numeric id from the response's
 * Location header. Callers read the outcome afterwards through id(), image() and exception().
 * image stays null and id stays -1 unless there is exactly one Location header ending in a numeric
 * segment. The exception starts as an "incorrect response" error, so a caller that finds no image
 * always has something to report; a failure reply or an unmatched Location replaces it.
 */
package com.zenrenex.tiles.server_interface.email;

import android.content.Context;
import android.net.Uri;

import com.zenrenex.net.AsyncRequest;
import com.zenrenex.net.ExceptionResponse;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.NameValueWrapper;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.R;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

class CaptchaRetriever extends ByteArrayRequest<NameValueWrapper> implements AsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> {
	private static final String TAG = CaptchaRetriever.class.getName();

	private Exception mException;

	private int mId = -1;
	private byte[] mImage = null;

	public CaptchaRetriever(Context ctx, HttpCmd<NameValueWrapper, ?, ?> cmd, Uri uri) {
		super(cmd, uri.toString());
		mException = new RevertException(ctx.getString(R.string.emailConfirmCaptchaIncorrectResponse));
	}

	@Override
	public NameValueWrapper getArgs(HttpCmd<NameValueWrapper, ?, ?> cmd, NameValueWrapper encap) throws SerialiseException {
		// Asks the server for any image type.
		setHeader("Accept", "image/*");
		return encap;
	}

	@Override
	public void onSuccess(byte[] result) throws SerialiseException {
		Header[] rl = this.getResponseHeaders("Location");

		// Zero or several Location headers leave id and image unset and keep the default
		// exception.
		if (rl.length != 1) {
			Log.e(TAG, "incorrect number of response headers: " + rl.length);

			for (Header hdr : rl) {
				Log.e(TAG, "location header for captcha: " + hdr.getValue());
			}

			return;
		}

		try {

			String loc = rl[0].getValue();

			// the captcha id is the last numeric path segment of the redirect
			Matcher matcher = Pattern.compile("^.*/([0-9]+)/?$").matcher(loc);
			// For a Location of "/email/captcha/42/" the group is "42", so mId becomes 42; a path
			// ending in a non-numeric segment throws and is caught below, keeping mImage null.
			if (matcher.matches()) {
				mId = Integer.parseInt(matcher.group(1));
			} else {
				throw new IllegalStateException("failed to match: " + loc);
			}

			// The image is stored only after the id has parsed, so a non-null image always comes
			// with a valid id.
			mImage = result;

		} catch (IllegalStateException | IndexOutOfBoundsException e) {
			Log.e(TAG, "unable to identify id in " + rl[0].getValue());
			mException = e;
		}
	}

	public int id() {
		return mId;
	}

	public byte[] image() {
		return mImage;
	}

	public Exception exception() {
		return mException;
	}

	@Override
	public void onFailure(int code, String reasonPhrase) throws SerialiseException {
		mException = new RevertException(reasonPhrase);
	}
}
