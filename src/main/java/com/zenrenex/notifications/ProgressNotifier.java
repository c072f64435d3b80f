package com.zenrenex.notifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog, shown as soon as it is built, with the label as its first text. However the
 * dialog goes away, by cancel() or by the user, the dismiss listener is called.
 */
public class ProgressNotifier implements NotifierInterface {
	private final ProgressDialog mDialog;

	public ProgressNotifier(Context ctx, String label, DialogInterface.OnDismissListener listener) {
		mDialog = new ProgressDialog(ctx);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(label);
		mDialog.setOnDismissListener(listener);
		mDialog.show();
	}

	/**
	 * Whether the back key may dismiss the dialog.
	 */
	public ProgressNotifier setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
		return this;
	}

	@Override
	public void update(String progress) {
		mDialog.setMessage(progress);
	}

	@Override
	public void cancel() {
		mDialog.dismiss();
	}
}
