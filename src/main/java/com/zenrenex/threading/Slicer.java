package com.zenrenex.threading;

import com.zenrenex.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Slicer runs a background activity on a worker thread in time slices.
 *<br>
 * Each slice iterates the background work until the period elapses, then
 * publishes to the GUI. The UI can pause, hold and continue the work
 * through the associated Handle.
 *<br>
 * Instances are registered by handle descriptor, so that they can be found
 * again across orientation changes. */
public abstract class Slicer
implements Runnable
{
	static final String TAG = WorkThread.TAG;
	
	/**
	 * Running may move to Holding through holdUI; only contUI leaves Paused.
	 */
	private static enum State { Running("run"), Paused("pause"), Holding("hold"); 
		private String name; State(String q) { name=q; }
		@Override public String toString() { return name; } 
	};
	public State st = State.Running;
	/**
	 * The task parked when a slice ended while not Running; posted again on resume.
	 */
	private Task continuer = null;
	
	/*create mapping of recyclable ids to task instances */
	private static Map<Integer,Slicer> instancesBg
		= new HashMap<Integer,Slicer>();
	
	public Slicer(final Handle handle) {
		// Cancels any slice already running for this handle, then replaces its entry in the
		// registry.
		handle.cancelBg(); // cancel any slice already in progress for this handle
		instancesBg.put(handle.getDescriptor(), this);
	}
	
	/** Set up to stop responding   */
	void pauseUI() {
		onPauseUI();
		Log.v(TAG, "pauseUI - pausing");
		st = State.Paused; // aternatively we might continue in the background
	}

	/** Set up something to provide visual indication that the process is held. */
	void holdUI() {
		// Holds only a running slicer, so a hold cannot override a pause.
		if (st== State.Running) {
			onHoldUI();
			st= State.Holding;
		}
	}
	
	void contUI() {
		onRunUI();
		st= State.Running;
		if (continuer != null) {
			Log.v(TAG, "contUI - continuing");
			WorkService.post(continuer);
			// Cleared after posting so the parked task is never posted twice.
			continuer = null; // make way for any concurrent instances
		}
	}

	/** Set up something to provide visual indication that the process is running. */
	void unholdUI() {
		if (st == State.Holding) {
			onRunUI();
			st = State.Running;
			if (continuer != null) {
				WorkService.post(continuer);
				continuer = null;
			}
		}
	}
		
	/** Returns a reference to the current instance associated with the
	 * given id, if there is one.
	 * @param id The id to find
	 * @return slicer instance, null if doesnt exist. */
	static Slicer getBg(final int id) {
		return instancesBg.get(id);
	}
	
	/** Returns true if there is a task associate with the
	 * given id.
	 * @param id the handle to look for
	 * @return exists? */
	static boolean hasBg(final int id) {
		return instancesBg.containsKey(id);
	}

	/** Removes the task associated with the given id
	 * @param id task descriptor */
	static void removeBg(final int id) {
		instancesBg.remove(id);
	}
	
	protected volatile boolean cancelledBg = false;
	void setCancelBg() {
		cancelledBg = true; // causes post-cancel behaviour on next iteration
	}
	
	/** Called if this task is cancelled. Default implementation calls onDone. */
	protected void onCancelGUI() {
		onDoneGUI();
	}
	
	/** Notifies all delegates that the task has finished. */
	protected abstract void onDoneGUI();
	
	/** @param refresh_period length of a time slice in milliseconds */
	public Slicer(final Handle handle, final int refresh_period) {
		this(handle);
		// Field initialisers run inside this(handle), so this assignment overrides the 250 ms
		// default.
		period = refresh_period;
	}
	
    private int period = 250; // gui update granularity, default 1/4 of a second

	/** Finishing time is a function of the period.
	 * @param current_time
	 * @return time the last iteration should complete
	 */
	protected long getEndTime(final long current_time) { return current_time + period; }

	/** Runs iterations until the slice is over, the task is done or cancelled */
	protected void iterAllBg() {
		// do-while runs at least one iteration even if the slice is already over.
		final long end = getEndTime(System.currentTimeMillis());
		do { onIterBg(); // iterate until & time is up
		} while (!isDoneBg() && System.currentTimeMillis() < end && !cancelledBg);
	}
	
	@Override
	public void run() {
		WorkService.post(new Task() {
			// Inside cont, "this" would mean the Runnable, so the Task is captured here.
			private Task process = this; // fields within anonymous two levels down cant be accessed
			protected Runnable cont = new Runnable() {
				@Override
				public void run() {
					onPublishGUI();
					// When not Running, the next slice is parked instead of posted, and contUI or
					// unholdUI resumes it.
					if (st != State.Running) { // allow UI pause/resume directly
						// cancel  needs to happen immediately, so doesnt do in onPublish
						continuer = process; // continue (if still in use) next time
					} else WorkService.post(process); // run remainder in background
				}
			};
			
			@Override
			public Runnable work() {
				// A task already done skips iterating and goes straight to the done path.
				if (!isDoneBg()) iterAllBg();
				
				// Cancel is checked before done, so a cancelled task reports onCancelGUI and not
				// onDoneGUI.
				if (cancelledBg) return new Runnable() {
					public void run() {
						onCancelGUI();
					}
				};
				else if (isDoneBg())
					return new Runnable() {
						public void run() {
							onPublishGUI();
							onDoneGUI();
						}
					}; 
				else return cont;
			}
		});
	}

	/** override this if there is no initialisation required 
	 */
	protected void onPauseUI() { }
	
	/** Not pause, or done. */
	protected void onHoldUI() { }
	
	/** Can be used to set the visual indicator that the process is alive. */
	protected void onRunUI() { }
	
	/** publish info to the gui after a time segment completes 
	 * (Dont need data or cancel method, because this stuff
	 * should happen immediately; anyway extend this class if possible). */
	protected void onPublishGUI() { }
	
	/** Performs one iteration of the background work. */
	protected abstract void onIterBg();

	/** @return true if the task is complete	 */
	protected abstract boolean isDoneBg();

	public int getPeriod() { return period; }
}
