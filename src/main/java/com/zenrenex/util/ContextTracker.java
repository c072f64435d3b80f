/*
 * Keeps weak references to the current Activity and a companion object across recreation, by
 * saving an integer handle in the Bundle and looking it up in a static registry. Work sent through
 * run or wrap runs at once while resumed and is queued while paused, to be replayed by onResume.
 * Work is dropped if the Activity is paused and finishing. The Activity must forward onResume,
 * onPause and save.
 */
package com.zenrenex.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks the current activity and its associated object across
 * recreation, running or queueing work depending on whether it is paused.
 */
public final class ContextTracker<A> implements Getter<Ii<Activity, A>>, Runner<Runner<A>>{

	private static final String TAG = ContextTracker.class.getName();
	
	/**
	 * Bundle key from the companion's class name, so one tracker per companion class per Bundle.
	 */
	private String mKey;
	private int mHandle;
	/**
	 * Next unused handle, shared by all trackers.
	 */
	private static int highHandle = 0;

	private Handler uiHandle;

	/**
	 * Handle-to-tracker registry that lets a recreated Activity recover its tracker and pending
	 * queue.
	 */
	private static SparseArray<ContextTracker<?>> trackers = new SparseArray<ContextTracker<?>>();

	/**
	 * Weak, so the tracker never keeps a destroyed Activity or its companion alive.
	 */
	private Ii<WeakReference<Activity>, WeakReference<A>> curCtx;
	private boolean mPaused;

	private List<Runner<A>> pending;

	{
		curCtx = new Ii<WeakReference<Activity>, WeakReference<A>>(
				new WeakReference<Activity>(null), 
				new WeakReference<A>(null));
		mPaused = true;
	}
	
	private ContextTracker(final String pKey, final int pHandle, final List<Runner<A>> pPending) {
		mKey = pKey;
		mHandle = pHandle;
		pending = pPending;
	}

	private static <A> String getKey(final A pA) {
		return pA.getClass().getName() + ".contextTracker";
	}

	@SuppressWarnings("unchecked")
	public static <A> ContextTracker<A> inst(final Activity pMainInst, final A pIt, final Bundle pSaved) {
		final String key = getKey(pIt);

		int handle = highHandle;

		ContextTracker<A> tracker = null;

		// A saved handle with a live registry entry reuses that tracker, keeping its queue, and
		// only rebinds the references.
		if (pSaved != null && pSaved.containsKey(key)) {
			int trackerHand = pSaved.getInt(key);

			final ContextTracker<?> tracker2 = ContextTracker.trackers
					.get(trackerHand);

			if (tracker2 != null) {
				try {
					tracker = (ContextTracker<A>) tracker2;
					tracker.setIt(pMainInst, pIt);

					ContextTracker.trackers.put(trackerHand, tracker);

					return tracker;
				} catch (final ClassCastException e) {
					Log.e(TAG, e);

					handle = highHandle++;
				}
			} else {
				Log.e(TAG, "missing tracker " + trackerHand);

				handle = highHandle++;
			}
		} else {
			// Post-increment: with highHandle at 3, this tracker gets 3 and the next gets 4.
			handle = highHandle++;
		}

		// Drops trackers whose Activity is finishing; walking backwards keeps indices valid while
		// removing.
		for (int i = ContextTracker.trackers.size() - 1; i >= 0; i--) {
			final Activity old = ContextTracker.trackers.valueAt(i).curCtx.fst().get();
			if (old != null && old.isFinishing()) {
				ContextTracker.trackers.remove(ContextTracker.trackers.keyAt(i));
			}
		}

		tracker = new ContextTracker<A>(key, handle,
				new LinkedList<Runner<A>>());

		tracker.setIt(pMainInst, pIt);

		ContextTracker.trackers.put(handle, tracker);

		return tracker;
	}

	/**
	 * Call from onSaveInstanceState so inst can find this tracker after recreation.
	 */
	public Bundle save(final Bundle pBundy) {
		pBundy.putInt(mKey, mHandle);
		return pBundy;
	}

	@Override
	public Ii<Activity, A> getIt() {
		return new Ii<>(curCtx.fst().get(), curCtx.snd().get());
	}

	private ContextTracker<A> setIt(final Activity pMainInst, final A pIt) {
		curCtx = new Ii<WeakReference<Activity>, WeakReference<A>>(
				new WeakReference<Activity>(pMainInst),
				new WeakReference<A>(pIt));

		return this;
	}

	private int getHandle() {
		return mHandle;
	}

	private Ii<Activity, A> getExtantActivity() {
		final ContextTracker<?> tracker = ContextTracker.trackers.get(getHandle());

		if (tracker == null) {
			return getIt();
		} else {
			@SuppressWarnings("unchecked")
			final ContextTracker<A> aTracker = (ContextTracker<A>) tracker;

			return aTracker.getIt();
		}
	}

	private void clearPending() {
		Log.i(TAG, "clearPending start");

		final Ii<Activity, A> extCtx = getExtantActivity();

		// If either reference is gone the queue is kept, to be retried on a later resume.
		if(extCtx.fst() != null && extCtx.snd() != null){
			for (final Runner<A> pr : pending) {
				pr.run(extCtx.snd());
			}

			pending.clear();			
		} else{
			Log.e(TAG, "attempting to run pending contextualisers on null activity");
		}
	}

	private void toPending(final Runner<A> pWrapper) {
		pending.add(pWrapper);
	}

	public void onResume() {
		mPaused = false;

		clearPending();
	}

	public void onPause() {
		mPaused = true;
	}

	@Override
	public void run(final Runner<A> pRun) {
		
		final Ii<Activity,A> ctx = getExtantActivity();

		if(ctx.fst() != null && ctx.snd() != null){
			// Resumed: runs now on the calling thread.
			if(!mPaused){
				Log.v(TAG, "run. ContextTracker is not paused so running");
				pRun.run(ctx.snd());
			} else if(!ctx.fst().isFinishing()){
				Log.v(TAG, "run. ContextTracker is paused but not finishing so adding to pending");

				toPending(pRun);

				Log.v(TAG, "run. added to pending");
			} else{
				Log.v(TAG, "run. ContextTracker is either paused and finishing up");
			}
		} else{
			Log.e(TAG, "ContextTracker.run. context is null");			
		}
	}

	/**
	 * The Runnable checks state when it executes, not when wrapped.
	 */
	public Runnable wrap(final Runner<A> pRun) {
		return new Runnable() {
			@Override
			public void run() {
				ContextTracker.this.run(pRun);
			}
		};
	}
}
