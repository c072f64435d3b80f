package com.zenrenex.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;

/**
 * Names the components a notification is aimed at: the activity that a tap opens, and the
 * receiver that shows the notification's message in that activity while it is running.
 */
public class NotificationClassDelegate<A extends Activity, R extends BroadcastReceiver> {
	private final Class<A> mActivityClass;
	private final Class<R> mReceiverClass;

	public NotificationClassDelegate(Class<A> activityClass, Class<R> receiverClass) {
		mActivityClass = activityClass;
		mReceiverClass = receiverClass;
	}

	public Class<A> activityClass() {
		return mActivityClass;
	}

	public Class<R> receiverClass() {
		return mReceiverClass;
	}
}
