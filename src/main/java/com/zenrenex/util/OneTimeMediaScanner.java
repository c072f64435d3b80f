/*
 * Scans one file through the Android media scanner and reports the result to a Scanned callback,
 * optionally showing a non-cancelable progress dialog meanwhile. The caller creates a
 * MediaScannerConnection with this object as its client and passes it to setConnection, which
 * connects if needed. onMediaScannerConnected then scans the target's absolute path, and
 * onScanCompleted dismisses the dialog, calls the callback and disconnects. The dialog is created
 * and dismissed on the UI thread through the reporting proxy.
 */
package com.zenrenex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenrenex.notifications.ReportingContextProxy;

import java.io.File;

public class OneTimeMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = OneTimeMediaScanner.class.getName();
	private MediaScannerConnection conn = null;
	private File target = null;
	private ProgressDialog pd = null; 
	private ReportingContextProxy<?> proxy = null;
	private Scanned scanned = null;
	
	public OneTimeMediaScanner(File target, Scanned scanned) {
		this.target = target;
		this.scanned = scanned;
	}
	
	public OneTimeMediaScanner(
		final File target, final Scanned scanned, 
		final Context pCtx, 
		final CharSequence btnTxt, final CharSequence progressMsg)
	{
		this(target, scanned);
		proxy = ReportingContextProxy.inst(pCtx);
		proxy.runOnUiThread(new Runnable() {public void run()
		{
			pd = new ProgressDialog(pCtx);
			pd.setMessage(progressMsg);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}});
	}
	
	public void setConnection(MediaScannerConnection conn) {
		this.conn = conn;
		if (!conn.isConnected()) {
			Log.i(TAG, "setConnection. calling connect");
			
			this.conn.connect();
		}
	}

	private void dismiss() {
		// Without a proxy, the two-argument constructor was used and no dialog exists.
		if (proxy == null) {
			return;
		}
		proxy.runOnUiThread(new Runnable() {public void run()
		{
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}});
	}
	
	@Override
	public void onMediaScannerConnected() {
		Log.i(TAG, "onMediaScannerConnected");
		if (conn != null) {
			Log.i(TAG, "onMediaScannerConnected. scanning: " + target.getAbsolutePath());
			conn.scanFile(target.getAbsolutePath(), null);
		} else {
			// With no connection set there is nothing to scan with, so only the dialog is closed
			// and the Scanned callback is not called.
			dismiss();
			Log.e(TAG, "setConnection might not have been called");
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i(TAG, "onScanCompleted. path: " + path + " uri: " + uri);
		dismiss();
		scanned.onScanCompleted(path, uri);
		conn.disconnect();
	}

	public interface Scanned {
		void onScanCompleted(String path, Uri uri);
	}
}
