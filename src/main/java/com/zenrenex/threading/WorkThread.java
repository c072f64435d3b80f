package com.zenrenex.threading;

import android.os.Handler;

import com.zenrenex.util.Log;
import com.zenrenex.util.Runner;

/**
 * Thread that runs tasks posted by a WorkService and returns their
 * results to the handler each task returns to.
 * @param <S>
 * S is the service that the thread ultimately interfaces with.
 */
public class WorkThread<S extends WorkService<S>> extends LooperThread {
	
	static final String TAG = WorkThread.class.getName();

	private Handler guiHandler;

    private WorkService<S> ctx;
	
	/**
	 * Both constructors start the thread immediately.
	 */
	public WorkThread(WorkService<S> pRet, Handler pBlackboard){
		super(TAG);
        ctx = pRet;
		guiHandler = pBlackboard;

		start();
	}

    public WorkThread(WorkService<S> pRet, Handler pBlackboard, boolean waitForHandle){
        super(TAG, waitForHandle);
        ctx = pRet;
        guiHandler = pBlackboard;

        start();
    }
	
	protected void onBeforeStartGUI(){
		// override
	}
	
	protected void onAfterCompleteGUI(){
		// override
	}

	private class WorkTask<C> implements Runnable{
		
		protected CtxTask<C, S> task;
		
		private WorkTask(CtxTask<C, S> pTask){
			task = pTask;
		}
		
		/**
		 * Method invoked on the task's return handler (the GUI thread by default).
		 * Typically wraps a second function. Return values should not be passed back.
		 * @param pFinish
		 */
		protected void finish(Runner<C> pFinish){
			Log.v(TAG, "finisher start");
			try {
				if (pFinish != null){
					Log.v(TAG, "finisher starting on tracker");
					task.getTracker().run(pFinish);
				} else {
					Log.v(TAG, "finish. tracker is null");
				}
			} catch (Exception e){
				Log.e(TAG, e, "exception in workerMethod: " + e.toString());
			}
		}
		
		protected Runner<C> ctxWork(WorkService<S> pRet){
			return task.ctxWork(pRet);
		}

		/**
		 * locked serialises tasks. A task's work waits until the previous task's finisher has run
		 * on its return handler, so at most one task is between work and finish at any time.
		 */
		public void run() {
			final Runner<C> finisher;
			boolean held = false;
			// finisher only runs AFTER work has been completed
			try {
				synchronized (WorkThread.this) {
					while (locked){
						WorkThread.this.wait();
					}
					locked = true;
					held = true;
				}
				
				Log.v(TAG, "run. about to work");
				finisher = ctxWork(ctx);
				
				Log.v(TAG, "run. finished work now posting finisher");
				held = !task.returnTo.post(new Runnable(){
					
					public void run(){
						Log.v(TAG, "run. running finisher");
						finish(finisher);
						Log.v(TAG, "run. cleaning up");
						// cleanUp runs before unlocking, so ArgTask releases its arguments before
						// the next task can start.
						cleanUp();
						synchronized (WorkThread.this) {
							locked = false;
							WorkThread.this.notify();
						}
						onAfterCompleteGUI();
					}
				});
			} catch (Throwable x) {
				Log.e(TAG, x, "exception in workerMethod b: ");
			} finally {
				if (held){
					synchronized (WorkThread.this) {
						locked = false;
						WorkThread.this.notify();
					}
				}
			}
		}
		
		protected void cleanUp(){
			// override
		}
	}

    private volatile boolean locked = false;

    public <C> void post(CtxTask<C, S> pTask, CtxTask.Args args){
		Log.v(TAG, "post");
		
		// Once finished is set, posts are dropped without error.
		if (!finished){
			// results return to the GUI thread unless the task says otherwise
			if (pTask.returnTo == null){
				pTask.returnTo = guiHandler;
			}
		
			// Runs on the posting thread, once per post.
			onBeforeStartGUI();
            // Tasks with args use ArgTask, whose cleanUp releases the shared references. Tasks
            // without args release nothing.
            if (args == null){
                if (pTask.sendTo == null){
                    workerHandler.post(new WorkTask<C>(pTask));
                } else {
                    pTask.sendTo.post(new WorkTask<C>(pTask));
                }
            } else {
                if (pTask.sendTo == null){
                    workerHandler.post(new ArgTask<C>(pTask, args));
                } else {
                    pTask.sendTo.post(new ArgTask<C>(pTask, args));
                }
            }
		}
	}

    private class ArgTask<C> extends WorkTask<C> {
        private CtxTask.Args argSrc;

        public ArgTask(CtxTask<C, S> pTask, CtxTask.Args pArgs){
            super(pTask);
            argSrc = pArgs;
        }

        @Override
        protected Runner<C> ctxWork(WorkService<S> pRet) {
            Log.v(TAG, "work. starting");
            // Passes the shared Args to the task's work.
            return task.ctxWork(pRet, argSrc);
        }

        @Override
        protected void cleanUp(){
            WorkService.removeRefs(argSrc);
        }
    }
}
