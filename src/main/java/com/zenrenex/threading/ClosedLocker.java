package com.zenrenex.threading;

import android.view.View;

import com.zenrenex.ui.Enabler;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** A Locker that auto-cancels a managed pool of views, but allows exclusions from the pool. */
public class ClosedLocker extends ViewLocker
{	private static final String TAG = "com.zenrenex.ClosedLocked";
	
	/* Number of locks currently held */
	private static int lockCnt = 0;
	/**
	 * Weak keys let lockers that were never unlocked be garbage collected; isLocked uses an empty
	 * map to spot a lost unlock.
	 */
	private static Map<ClosedLocker,Boolean> refs = new WeakHashMap<ClosedLocker,Boolean>();
	/**
	 * The count is static and shared by every ClosedLocker, so nested locks from different
	 * instances add up.
	 */
	private void incLock() {  lockCnt++;  refs.put(this, true); }
	private void decLock() {
		// A count still above zero after an unlock means another locker is still held.
		if (--lockCnt > 0)
			Log.v(TAG, "unlock. reentrant lock was assumed: "+lockCnt);
		refs.remove(this);
	}
	
	/** Views left untouched when locking and unlocking */
	public static Set<View> filtered = new HashSet<View>();
	
	public ClosedLocker(View[] others)
	{
		super(others);
		incLock();
	}
	public ClosedLocker(Set<View> others)
	{
		super(others);
		incLock();
	}
	
	/** @see #ViewLocker(Set, Set) */
	public ClosedLocker(Set<View> guis, Set<Enabler> ces)
	{
		super(guis, ces);
		incLock();
	}
	public ClosedLocker(Ii<Set<View>,Set<Enabler>> others)
	{ super(others); incLock(); }
	
	/** @see #ViewLocker(Set, Set) */
	@Override protected void setEnabled(View gui, boolean enabled)
	{ if (!filtered.contains(gui)) super.setEnabled(gui, enabled); }
	/**
	 * The shared count is decremented before the views are re-enabled.
	 */
	@Override public boolean unlock() { decLock(); return super.unlock(); }
	
	
	/** Utility method to prevent lockng under a lock.
	 *  @return true if the UI is locked */
	public static boolean isLocked() { 
		// Count above zero but no live lockers means every holder was collected without unlocking,
		// so the count is reset to zero.
		if (lockCnt > 0 && refs.size() ==0) {
			Log.e(TAG, "ClosedLocker.isLocked. missed unlock. lockCnt was: "+lockCnt);
			lockCnt = 0;
		}
			
		return lockCnt > 0; 
	}
}
