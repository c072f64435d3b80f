/*
 * Suggestion adapter that keeps its own de-duplicated list and rebuilds the ArrayAdapter contents
 * from it after each batch. With save set, each item is first converted by toSuggestion. Null
 * results, items equal to ones already held and items whose toString is null are skipped.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter<P extends Interactive<P, A>, A extends Activity & ControlEnabler> extends ArrayAdapter<P> {

	List<P> descs = new ArrayList<P>();

	public ActivityAdapter(Activity act, ListEditor<P, A>.ActivityList activityList,
			int activityRes) {
		super(act, activityRes);
	}

	private static final String TAG = "com.zenrenex.ui.ActivityAdapter";

	protected void addSuggestions(Iterable<P> newDescs, boolean save) {
		for(P desc : newDescs) {
			if(save)
				desc = desc.toSuggestion();
			if(desc==null || descs.contains(desc)) {
				Log.v("ListEditor", "addDescs. found " + desc);
				continue;
			}
			if(desc.toString()==null) {
				Log.e(TAG, "null suggestion found");
				continue;
			}
			descs.add(desc);
		}

		// refresh view
		clear();
		for(P desc : descs)
			add(desc);
	}

	public void addSuggestions(Iterable<P> newDescs) {
		addSuggestions(newDescs, false);
	}

}
