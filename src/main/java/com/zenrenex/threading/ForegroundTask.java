package com.zenrenex.threading;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zenrenex.notifications.NotifierInterface;
import com.zenrenex.notifications.ProgressNotifier;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.Date;

/** An AsyncTask showing a progress notifier while it runs, pausing the
 * work service until it finishes or is cancelled.
 * 
 * Progress updates go out at most every UPDATE_PERIOD milliseconds. For the
 * first ABRIDGED_UPDATE_PERIOD milliseconds only the progress label is shown.
 * 
 * @param A arg 
 * @param C return type  */
public abstract class ForegroundTask<A,C>
extends AsyncTask<A,String,C>
{
	private static final String TAG = WorkService.TAG;
	/**
	 * Example: updates go out at most every 500 ms, and for the first 5000 ms only prog_lab is
	 * shown.
	 */
	private final int
	ABRIDGED_UPDATE_PERIOD = (500*10),
	UPDATE_PERIOD = 500;
	
	/**
	 * Fixed when the task is built, so the abridged window counts from construction, not from
	 * execute.
	 */
	private final long firstUpdate = new Date().getTime();
	/** Determines what text returns to dialog when progress notified. */
	private String prog_lab = null;
	/** Last progress returned through cont. Used for duplicate detection */
	private String lastProgress = null;
	/** Last dialog update time. */
	private long lastUpdate = firstUpdate;
	
	public ForegroundTask(final Context ctx, final String prog_lab_nw)
	{
		this.ctx = ctx;
		prog_lab = prog_lab_nw;
		
		// Create progress notifier here instead of onPreExecute, so that
		// cancel works before thread is free for tasks
		progress = new ProgressNotifier(
			this.ctx, prog_lab, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog) {
					ForegroundTask.this.onDismiss();
				} // when dialog is dismissed, cancel task
			}
		);
		
		// The work service stays paused until onPostExecute or onCancelled calls
		// WorkService.cont().
		WorkService.pause(); // pause the worker service
	}
	

	/**
	 * Same as the two-argument form, but also sets whether the dialog can be cancelled.
	 */
	public ForegroundTask(final Context ctx, final String prog_lab_nw, final boolean cancelable_nw)
	{
		this.ctx = ctx;
		prog_lab = prog_lab_nw;
		
		// Create progress notifier here instead of onPreExecute, so that
		// cancel works before thread is free for tasks
		progress = new ProgressNotifier(
            this.ctx, prog_lab, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ForegroundTask.this.onDismiss();
                } // when dialog is dismissed, cancel task
            }
        ).setCancelable(cancelable_nw);
		
		WorkService.pause(); // pause the worker service
	}
	
	/** call periodically to learn whether to continue */
	protected boolean cont(final String progress_nw) {
		final long now = new Date().getTime();

		// Calls inside the update period publish nothing but still report cancellation.
		if (now-lastUpdate >= UPDATE_PERIOD) {
			// After the abridged window, the caller's progress text is shown instead of the label.
			if (now-firstUpdate >= ABRIDGED_UPDATE_PERIOD) {
				if (!Rtu.safeEq(lastProgress, progress_nw))
					publishProgress(lastProgress = progress_nw);
			} // duplicate detection prevents the dialog from beeping
			else if (!Rtu.safeEq(lastProgress,prog_lab))
				publishProgress(lastProgress = prog_lab);
			
			lastUpdate = now;
		}
		
		// Cancellation is checked on every call, whether or not progress was published.
		return cont();
	}
	
	/** call periodically to learn whether to continue */
	protected boolean cont() {
		final boolean res = (!isCancelled());
		if (!res) { Log.i(TAG, "cont no args - cancelling"); }
		return res; 
	}
	
	@Override protected void onProgressUpdate(String... values) {
		// Only the first value is shown; cont publishes a single string at a time.
		progress.update(values[0]);
	}
	
	/* tidy gui and resume the work service */
	@Override protected void onPostExecute(final C result)
	{ progress.cancel();  WorkService.cont(); }
	
	/**
	 * Resumes the service, but does not cancel the progress notifier as onPostExecute does.
	 */
	@Override protected void onCancelled()
	{ WorkService.cont(); }
	
	private NotifierInterface progress = null;
	private Context ctx = null;
	
	protected abstract void onDismiss();
}
