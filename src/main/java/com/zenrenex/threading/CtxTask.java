package com.zenrenex.threading;

import android.os.Handler;

import com.zenrenex.util.AssocArray;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Runner;

/**
 * A task passed between threads by the work service. The work is sent
 * to the sendTo handler, and the resulting Runnable is returned to the
 * returnTo handler. Tasks are ordered by their epoch. */
public abstract class CtxTask<C,S extends WorkService<S>>
implements Comparable<CtxTask<?,?>>
{
	/** Makes it clear that an object is being passed as the options or arguments for a call. */
	public interface Args extends AssocArray<String,Object> {}
	
    /**
     * Supplies a (receiver, sender) handler pair, in the order that sendTo(Ii) reads it.
     */
    public interface Queryer {
        public Ii<Handler, Handler> getReceiverSender();
    }
    
	private static final String TAG = CtxTask.class.getName();
	Handler returnTo = null; // handle to return request to
	Handler sendTo = null; // the else to send it to
	/**
	 * -1 means no epoch has been assigned yet; getEpoch logs when it still holds -1.
	 */
	private long epoch = -1; // sortable time to migitate jumbled order of messages
	
	@Override	public String toString() // for investigating jumbled order of messages
	{ return Long.toString(this.epoch); }
	
	/** Sets the handler the work is sent to
	 *  @param point handler to send to */
	public CtxTask<C,S> sendTo(final Handler point) {
		sendTo = point;
		return this;
	}
	
	/**
	 * fst becomes the handler the work is sent to and snd the handler the result returns to.
	 */
	public CtxTask<C, S> sendTo(final Ii<Handler,Handler> point)
	{ sendTo = point.fst();   returnTo = point.snd();   return this; }
	
	public CtxTask<C,S> returnTo(final Handler point) {
		returnTo = point;
		return this;
	}
	
	/**
	 * Default tracker runs the work at once with a null context.
	 */
	private Runner<Runner<C>> mTracker = new Runner<Runner<C>>() {
		public void run(final Runner<C> arg) { arg.run(null); }
	};
	CtxTask<C,S> setTracker(final Runner<Runner<C>> tracker) {
		mTracker = tracker;
		return this;
	}
	Runner<Runner<C>>  getTracker() { return mTracker; }
	
	private Args args = null;
	CtxTask<C,S> setArgs(final Args nw) { args = nw; return this; }
	Args getArgs() { return args; }
	
	/** Return the creation epoch of this task. Used for sorting messages received
	 *  out of order.
	 *  @return epoch time */
	public long getEpoch() {
		if (epoch == -1) Log.e(TAG, "unitialised task epoch in getEpoch");
		return epoch;
	}
	
	public void assignEpoch(final long nw) {
		epoch = nw;
	}
	
	
	@Deprecated public Runnable work() {
		Log.e(TAG, "no implementation for work");
		return null;
	}
	@Deprecated public Runnable work(final Args args) {
		Log.e(TAG, "no implementation for work args");
		return null;
	}
	
	/* default arg contextualiser */
	RunnableContextualiser<C> DEFAULT_CONTEXTUALISER
	= new RunnableContextualiser<C>();
	
	/**
	 * Returns null when work() returns null, because the contextualiser does the same for a null
	 * Runnable.
	 */
	public Runner<C> ctxWork(final WorkService<S> service)
	{ return DEFAULT_CONTEXTUALISER.setRunnable(work()); }
	
	/**
	 * One contextualiser per task, so each ctxWork call rebinds the same object and replaces the
	 * last Runnable.
	 */
	public Runner<C> ctxWork(final WorkService<S> service, final Args args)
	{ return DEFAULT_CONTEXTUALISER.setRunnable(work(args)); }

	/**
	 * Orders by epoch only; tasks with no epoch (-1) sort ahead of all tasks that have one.
	 */
	@Override
	public int compareTo(final CtxTask<?,?> another)
	{ return Long.valueOf(this.epoch).compareTo(another.epoch); }
}
