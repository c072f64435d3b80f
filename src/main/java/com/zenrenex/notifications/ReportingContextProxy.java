package com.zenrenex.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Lets code that holds only a Context run work on the main thread, where views may be touched.
 */
public class ReportingContextProxy<C extends Context> {
	private final C mCtx;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private ReportingContextProxy(C ctx) {
		mCtx = ctx;
	}

	public static <C extends Context> ReportingContextProxy<C> inst(C ctx) {
		return new ReportingContextProxy<C>(ctx);
	}

	/**
	 * An activity runs the task through its own runOnUiThread; any other context has it posted to
	 * the main looper. Either way the task runs on the main thread.
	 */
	public void runOnUiThread(Runnable task) {
		if (mCtx instanceof Activity) {
			((Activity) mCtx).runOnUiThread(task);
		} else {
			mMainHandler.post(task);
		}
	}
}
