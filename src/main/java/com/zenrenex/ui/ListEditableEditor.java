/*
 * A ListEditor whose activity list holds an ActivityAdapter of suggestions built from the list's
 * items. It adds one text resource to the item resources. Parceling appends textRes and listItem
 * after the superclass fields. bind hands this adapter to the caller, and rebuildAdapter
 * re-initialises it.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ListEditableEditor<P extends Interactive<P, A>, A extends Activity & ControlEnabler> extends ListEditor<P, A> {

	public class EditableActivityList extends ListEditor<P,A>.ActivityList{

		private static final long serialVersionUID = 1L;
	    
		private ActivityAdapter<P, A> actAdapter;
		int mListItem;
		
		public EditableActivityList(A activity, int list, int pListItem) {

			super(activity, list);
			mListItem = pListItem;
			
			// The adapter is built in the constructor, using the superclass field mAct, so it
			// exists before add or setup.
			genAdapter(mAct);
		}
		
	    /**
	     * An existing adapter is passed back through initAdapter; otherwise a new one is made for
	     * this list with mListItem.
	     */
	    private void genAdapter(A activity){
			if (actAdapter != null){
				actAdapter = initAdapter(activity, actAdapter);
			} else {
				actAdapter = initAdapter(activity, new ActivityAdapter<P, A>(activity, 
						EditableActivityList.this, mListItem));
			}
	    }

		public void addExisting(){
			actAdapter.addSuggestions(getActivities(), true);
		}
		
		/**
		 * Current activities are offered as suggestions before the superclass adds a row.
		 */
		@Override
		protected ActivityView<P, A> add() {
			addExisting();
			return super.add();
		}
		
		/**
		 * Clears first, loads pRequester as suggestions, then hands it to the superclass.
		 */
		public void setup(List<P> pRequester, int pListi){
			clear();
			actAdapter.addSuggestions(pRequester, true);
			super.setRequester(pRequester, pListi);
		}
	}
	
	public ListEditableEditor(int pItemRes, int pTextRes, int pList,
			int pLabel, int pAdd, int pLabelNone, int pListItem) {
		super(pItemRes, pList, pLabel, pAdd, pLabelNone);
		textRes = pTextRes;
		listItem = pListItem;
	}

	public ListEditableEditor(A activity, int pItemRes, int pTextRes, int pList,
			int pLabel, int pAdd, int pListItem) {
		super(activity, pItemRes, pList, pLabel, pAdd);
		textRes = pTextRes;
		listItem = pListItem;
	}

	int textRes, listItem;

	/**
	 * The read order must mirror writeToParcel: superclass fields, then textRes, then listItem.
	 */
	public ListEditableEditor(Parcel in, Parcelable.Creator<P> interactiveCreator) {
		super(in, interactiveCreator);
		textRes = in.readInt();
		listItem = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(textRes);
		dest.writeInt(listItem);
	}

	@Override
	public Set<Integer> getItemResources() {
		final Set<Integer> activityMetaItems = new HashSet<Integer>(super.getItemResources());
		activityMetaItems.add(textRes);
		return activityMetaItems;
	}

	@Override
	public void bind(ActivityView<P, A> activityViews, PassAdapter list) {
		// activityViews is ignored; the list's own adapter is passed to PassAdapter.
		list.run(getAVs().actAdapter);
	}

	protected int getListItem() {
		return listItem;
	}

	@Override
	protected ListEditor<P, A>.ActivityList genActivityList() {
		return new EditableActivityList(getActivity(), list, getListItem());
	}

	@Override
	public List<P> setupList() {
		return super.setupList();
	}

	@Override
	public EditableActivityList getAVs() {
		// The cast assumes activityViews was created by genActivityList.
		return (EditableActivityList) activityViews;
	}
	
	public void rebuildAdapter(){
		getAVs().genAdapter(getActivity());
	}
}
