/*
 * Performs the two network steps of a captcha. generate() stores a new unregistered user id and
 * POSTs the recipient to the email endpoint, resolving with the captcha Uri the server redirects
 * to. retrieve() downloads that captcha's image bytes. Each step runs its request synchronously on
 * an AsyncTask background thread and reports through a jdeferred promise. The uuid saved in
 * TilesPrefs is later read by EmailCaptchaManager.send.
 */
package com.zenrenex.tiles.server_interface.email;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenrenex.captcha.CaptchaModel;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class EmailCaptchaModel implements CaptchaModel {
	private static final String TAG = EmailCaptchaModel.class.getName();

	private final Context mCtx;
	private final String mEmailURL;
	private final String mDest;

	public EmailCaptchaModel(Context ctx, String emailURL, String dest) {
		mCtx = ctx;
		mEmailURL = emailURL;
		mDest = dest;
	}

	@Override
	public Promise<Uri, Exception, Void> generate() {
		Log.i(TAG, "generating stacktrace");
		Log.i(TAG, Log.stringifyStack(Thread.currentThread().getStackTrace()));

		final DeferredObject<Uri, Exception, Void> def = new DeferredObject<>();
		final Promise<Uri, Exception, Void> promise = def.promise();

		new AsyncTask<Void, Void, Promise<Uri, Exception, Void>>() {
			@Override
			protected Promise<Uri, Exception, Void> doInBackground(Void... backgrounds) {

				try {
					HttpClient client = ClientFactory.inst();
					// With redirects off, the See Other reply reaches EmailCreator.onSeeOther; if
					// it were followed instead, captchaUri would stay null.
					HttpClientParams.setRedirecting(client.getParams(), false);

					// Every call replaces any earlier stored uuid.
					String uuid = User.newUuid();
					new TilesPrefs(mCtx).setString(TilesPrefs.UNREGISTERED_UUID, uuid);

					EmailCreator creator = new EmailCreator<>(mCtx, HttpCmd.POST, mEmailURL, uuid, mDest, true);
					ClientThread.request(client, creator);

					Uri uri = creator.captchaUri();
					// No Uri means no usable redirect arrived. creator.exception() then holds the
					// error set by its callbacks, or its default incorrect-response error.
					if (uri == null) {
						def.reject(creator.exception());

					} else {
						if (def.isPending()) {
							def.resolve(uri);
						}
					}
				} catch (GeneralSecurityException | IOException | SerialiseException | IllegalStateException e) {
					Log.e(TAG, e);
					def.reject(e);
				}

				return promise;
			}
		}.execute();

		return promise;
	}

	@Override
	public Promise<byte[], Exception, Void> retrieve(final Uri uri) {
		final DeferredObject<byte[], Exception, Void> def = new DeferredObject<>();

		new AsyncTask<Uri, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Uri... uris) {
				Uri uri = uris[0];

				CaptchaRetriever retriever = new CaptchaRetriever(mCtx, HttpCmd.GET, uri);
				byte[] image = null;

				try {
					HttpClient client = ClientFactory.inst();
					ClientThread.request(client, retriever);

				} catch (CertificateException | IOException | SerialiseException e) {
					Log.e(TAG, e);
					// After a transport error the image is still read; it stays null, and because
					// the promise is already rejected, both the reject below and the resolve in
					// onPostExecute are skipped.
					def.reject(e);
				}

				image = retriever.image();

				if (image == null && def.isPending()) {
					def.reject(retriever.exception());
				}

				return image;
			}

			@Override
			protected void onPostExecute(byte[] result) {
				// Reached with a non-null image only, since a null image rejects first in
				// doInBackground.
				if (def.isPending()) {
					def.resolve(result);
				}
			}
		}.execute(uri);

		return def;
	}

}
