/*
 * Dialog fragment offering a landscape and a portrait choice. A click reports the matching
 * ActivityInfo screen-orientation constant to the hosting activity, then closes the dialog.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OrientationDialogFragment extends DialogFragment {
	
	public interface OnOrientationSelectedListener {
		public void onOrientationSelected(int orientation);
	}
	
	private OnOrientationSelectedListener mParent;
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnOrientationSelectedListener; any other activity makes
		// this cast throw ClassCastException on attach.
		mParent = (OnOrientationSelectedListener) activity;
		super.onAttach(activity);
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.orientation_title);
		View v = inflater.inflate(R.layout.orientation_fragment, null);
		
		// Both buttons follow one pattern and differ only in the constant passed: landscape here,
		// portrait below.
		v.findViewById(R.id.landscape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.onOrientationSelected(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				dismiss();
			}
		});
		
		v.findViewById(R.id.portrait).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.onOrientationSelected(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				dismiss();
			}
		});
		
		return v;
	}
}
