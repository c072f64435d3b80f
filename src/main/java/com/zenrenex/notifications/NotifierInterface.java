package com.zenrenex.notifications;

/**
 * Shows the progress of a piece of work to the user.
 */
public interface NotifierInterface {
	/** Replaces the progress text shown. */
	void update(String progress);

	/** Removes the notifier. */
	void cancel();
}
