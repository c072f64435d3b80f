/*
 * Refills an ArrayAdapter in two phases. A posted task first loads items and keeps the visible
 * ones, then returns a Runnable that clears the adapter and refills it. The refill adds head
 * items, then loaded items, then the current item if nothing matched it, then tail items.
 * Subclasses supply the loading, the match test and the selection, and may override the head,
 * tail, visibility and finish hooks.
 */
package com.zenrenex.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zenrenex.threading.Task;
import com.zenrenex.threading.ViewLocker;
import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BackedAdapter<C> extends ArrayAdapter<C>{

	private static final String TAG = "zenrenex.BackedAdapter";
	private Context ctx;

	public BackedAdapter(Context ctx, int resource) {
		super(ctx, resource);
		this.ctx = ctx;
	}
	
	/**
	 * pToDisable goes to a ViewLocker when the task is built, and it is unlocked first thing in
	 * the returned Runnable.
	 */
	public void update(final Set<View> pToDisable, final C pCurSess){
		WorkService.post(new Task(){
			
			private ViewLocker locker = new ViewLocker(pToDisable);
			// Shared by every add call in one refill; it decides whether pCurSess must still be
			// appended after the loaded items.
			private boolean somethingSelected = false;
			
			@Override
			public Runnable work() {

				List<C> sessions = new ArrayList<C>();
				// If load or isVisible throws, the error is logged and the items gathered before
				// the failure are still shown.
				try{
					for (C session : load(ctx, pCurSess)){
						if (isVisible(session)){
							sessions.add(session);
						}
					}
				} catch (Exception e){
					Log.e(TAG, e, "updateSessionDates. updating session dates");
				}
				
				return new Runnable(){
					
					// Head, loaded and tail items all pass this check. An item for which canSelect
					// is true is replaced by pCurSess, which is then selected.
					protected void add(C session){
						if (canSelect(pCurSess, session)){
							somethingSelected = true;
							BackedAdapter.this.add(pCurSess);
							selectLast();
						} else {
							BackedAdapter.this.add(session);
						}
					}

					@Override
					public void run() {
						locker.unlock();
						// Clearing first keeps repeated update calls from piling up items.
						clear();
						for (C session : getHead(pCurSess)){
			    			Log.i(TAG, "BackAdapter. add head: " + session);
							add(session);
						}
						for (C session : sessions){
			    			Log.i(TAG, "BackAdapter. add session: " + session);
							add(session);
						}
						// Example: with no head or tail and loaded items a and b, neither
						// matching, the list becomes a, b, pCurSess, with pCurSess selected.
						if (!somethingSelected){
			    			Log.i(TAG, "BackAdapter. add cur: " + pCurSess);
							BackedAdapter.this.add(pCurSess);
							selectLast();
						}
						for (C session : getTail(pCurSess)){
			    			Log.i(TAG, "BackAdapter. add tail: " + session);
							add(session);
						}
						onFinishedGUI();
					}};
			}});
	}
	
	protected void onFinishedGUI(){
		// Nothing
	}

	protected List<C> getHead(C pCurSess){
		return Collections.<C>emptyList();
	}
	
	protected List<C> getTail(C pCurSess){
		return Collections.<C>emptyList();
	}
	

	protected boolean isVisible(C session){
		return true;
	}
	
	protected abstract Iterable<C> load(Context ctx, C pCurSess);

	protected abstract boolean canSelect(C cur, C session);

	protected abstract void selectLast();
	
}
