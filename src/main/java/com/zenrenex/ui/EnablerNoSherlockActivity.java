/*
 * An Activity that stores its Enabler flag in the field modified. The flag is written to the
 * saved-instance bundle and read back in onCreate, so it survives when the activity is recreated.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenrenex.util.Log;

public abstract class EnablerNoSherlockActivity extends
		Activity implements ControlEnabler {

	@Override
	public void setEnabled(boolean pModified) {
		modified = pModified;
	}

	@Override
	public boolean isEnabled() {
		return modified;
	}

	protected static final String TAG = EnablerNoSherlockActivity.class.getName();
	
	/**
	 * The bundle key is built from the class name.
	 */
	public static final String MODIFIED = TAG + ".MODIFIED";
	protected boolean modified;
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		Log.i(TAG, "onSaveInstanceState. modified: " + modified);
		savedInstanceState.putBoolean(MODIFIED, modified);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset first, so a fresh start or a bundle without the key yields false.
		modified = false;
		if (savedInstanceState != null){
			Log.i(TAG, "onCreate. deserialising");
			if (savedInstanceState.containsKey(MODIFIED)){
	        	modified = savedInstanceState.getBoolean(MODIFIED);
		        Log.i(TAG, "onCreate. modified: " + modified);
	        }
		}
	}

}
