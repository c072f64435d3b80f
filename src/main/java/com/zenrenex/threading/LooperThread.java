package com.zenrenex.threading;

import android.os.Handler;
import android.os.Looper;

import com.zenrenex.util.Log;

/** A thread running a Looper, with a handler through which requests
 * can be posted to it. */
public class LooperThread
	extends Thread
{
	private static final String TAG = LooperThread.class.getName();
    protected boolean finished = false;
	protected Handler workerHandler = null;
    private boolean mWaitForHandle = true;
	
	/** @param name new thread name */
	public LooperThread(String name) { super(name); }
    /** @param name   New thread name
     * @param wait_for_handle If true, creator will block until handler is non-null */
    public LooperThread(String name, final boolean wait_for_handle) {
        super(name);
        mWaitForHandle = wait_for_handle;
    }
	
	@Override
	public void run() {
		// Handler() binds to the current thread's Looper, so prepare must come before it is
		// created.
		Looper.prepare(); // make sure looper instance is available before returning handler
		// notifyAll wakes any caller blocked in getHandler once the handler is set.
		synchronized (this) { onReady(workerHandler = new Handler()); notifyAll(); }
		Looper.loop();
	}

    /** Override this to handle callbacks...
     * @param handler */
	public void onReady(Handler handler) { }

    /** Get a handler to send requests... Note that you will hang until handshake
     * completes.
     * @return requests handler */
	public Handler getHandler(){
		// A thread that has not started or has ended has no handler to wait for.
		if (!isAlive()) return null;
		synchronized(this) {
			// Rechecks isAlive so a thread that dies before setting the handler does not block
			// callers forever; interrupts are swallowed.
			while (isAlive() && workerHandler == null) {
				try { wait(); }
				catch (InterruptedException e) {}
			}
		}
		return workerHandler;
	}

	@Override
	public synchronized void start() {
		// start holds this monitor, but wait() in getHandler releases it, so run can enter its
		// synchronized block.
		super.start();
        // report if no handler for the request queue could be obtained
		if (mWaitForHandle && null == getHandler())
            Log.e(TAG, "failed to set worker thread returnTo");
	}

	public void quit() {
        Log.i(TAG, "quitting");
		// The quit is posted only once; messages queued before it still run before the looper
		// stops.
		if (!finished) {
			workerHandler.post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
		finished = true;
	}
}
