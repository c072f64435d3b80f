/*
 * One row of a ListEditor list, holding the inflated row view, its item and a cached index. The
 * constructor inflates the parent's item layout, wires the delete button, inserts the view at idx
 * and, unless told not to, renders the item. exists and getIdx trust idx only when the editor
 * still holds this object there. Otherwise they rescan by reference and refresh it. Item changes
 * go through the editor callbacks before local state changes.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import java.util.HashSet;
import java.util.Set;

public class ActivityView<P extends Interactive<P, A>, A extends Activity & ControlEnabler> {

	private ListEditor<P, A>.ActivityList parent;
	private int idx; // cached position in the parent list; may be stale
	private P item;
	private View activityCtrl;
	private ImageButton del;
	/**
	 * Set at the end of construction; before that the cached idx is taken as correct.
	 */
	private boolean initialised = false;

	private static final String TAG = "ListEditor";

	public ActivityView(ListEditor<P, A>.ActivityList activityList, P item, int idx) {
		this(activityList, item, idx, true);
	}
	public ActivityView(ListEditor<P, A>.ActivityList activityList, P item, int idx, boolean fillView) {
		setParent(activityList);
		this.item = item;
		this.idx = idx;
		initViews();
		activityList.addView(idx, getView());

		if(fillView)
			this.item.toView(activityList.getListEditor().getActivity(), this);

		initialised = true;

	}

	public boolean exists() {
	
		ListEditor<P, A> listEd = parent.getListEditor();

		// treat a view that is still being set up as existing
		if(initialised==false)
			return true;

		// Fast path: idx is in range and still points at this object.
		if(idx<listEd.size() && idx>=0 && listEd.getAV(idx)==this)
			return true;
		
		// search the whole list
		int i = 0;
		for(ActivityView<P, A> av : listEd.getAVs()) {
			if(av==this) {
				idx = i;
				return true;
			}
			i++;
		}

		// Not found means the row has left the list.
		return false;
	}

	// return the actual position of this, or take the slower route and iterate avs
	public int getIdx() {
		
		ListEditor<P, A> listEd = parent.getListEditor();

		// Example: after row 1 of 3 is deleted, the row cached at idx 2 sees size 2, rescans and
		// settles on 1.
		if(initialised && (idx>=listEd.size() || (idx<0 || listEd.getAV(idx)!=this))) { // tricky comparison to facilitate lightweight checking

			ListEditor<P, A>.ActivityList avs = listEd.getAVs();

			// compare by reference rather than looking the view up by id
			int i = 0;
			for(ActivityView<P, A> av : avs) {
				if(av==this) {
					idx = i;
					return i;
				}
				i++;
			}

			// Unlike exists, a missing row is an error here.
			throw new IllegalStateException("AV no longer found in list");
		}

		return idx;
	}

	public ListEditor<P, A>.ActivityList getParent() {
		return parent;
	}

	public void remove() {
		remove(true);
	}
	
	public void remove(boolean doUpdate) {
		// With doUpdate false the data callback is skipped, but the UI callback and the row
		// removal still run.
		if(doUpdate) getParent().getListEditor().onRemove(this);
		getParent().getListEditor().onUIRemove(this);
		getParent().remove(this);
	}

	public void setupRemoveListener() {
		del = (ImageButton)activityCtrl.findViewById(parent.getListEditor().getDelRes());
		// A layout without the delete id leaves del null and no listener set.
		if(del!=null)
			del.setOnClickListener(getParent().getDeleteListener(this));
	}

	private void initViews() {

		// The layout is inflated without a parent; the constructor adds it to the list.
		if(activityCtrl == null) {
			LayoutInflater vi = (LayoutInflater)getParent().getAct().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			activityCtrl = vi.inflate(getParent().getItemLayout(), null);
		}

		setupRemoveListener();
	}

	public View getDel() {
		return del;
	}

	public void update(P item) {
		// The editor is told while the old item is still stored, before it is replaced and
		// redrawn.
		getParent().getListEditor().onUpdate(this, item);
		this.item = item;
		item.toView(getParent().getListEditor().getActivity(), this);
	}

	public void setRequester() {
		getParent().setRequester(this);
	}

	public P getItem() {
		// The stored item is replaced by one parsed from the current view, so each call reflects
		// the latest input.
		this.item = item.toInteractive(getView());
		return item;
	}
	
	public View getView() {
		return activityCtrl;
	}

	public void setView(View view, boolean addToList) {
		
		if(addToList) {
			View old = getView();
			if(old!=null)
				getParent().removeView(old);
			// The new view takes this row's current position after the old one is removed.
			getParent().addView(getIdx(), view);
		}
		this.activityCtrl = view;
		setupRemoveListener();

		// Runs after every view swap, whether or not the view was put into the list.
		getParent().getListEditor().removeFromCache(this);
	
	}

	public void setParent(ListEditor<P, A>.ActivityList parent) {
		this.parent = parent;
	}

	public Set<View> getControls() {

		Set<View> controls = new HashSet<View>();

		View av = getView();

		// Only the item resource ids present in this row's layout are collected.
		for(int i : getParent().getListEditor().getItemResources()) {
			View v = av.findViewById(i);
			if(v!=null)
				controls.add(v);
		}

		return controls;
	}

}
