/*
 * Chooses between a system theme and an app theme for an activity. The choice travels as a boolean
 * under THEME_PARAM, both to the next activity and across saved state. apply with a Bundle first
 * reads the saved flag. If the launching intent has any extras, its value for the key overrides
 * that flag. The result picks a subclass resource that is passed to setTheme. currentTheme stays
 * UNSET until an apply call, and put and getActivityIntent write true only for SYS.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrenex.util.Log;

public abstract class AbstractThemePasser {

	public static final String THEME_PARAM = "ie.kw_20110920.tones.theme";

	private enum Theme {SYS, APP, UNSET};
	/**
	 * Fallback from saved state, used when the intent has no extras or lacks the key.
	 */
	private boolean savedInstanceStateArg = false;
	private Activity act;
	private Theme currentTheme = Theme.UNSET;

	private static final String TAG = AbstractThemePasser.class.getName();

	public AbstractThemePasser(Activity act) {
		this.act = act;
	}
	
	private void get(Bundle savedInstanceState) {

        if(savedInstanceState!=null && savedInstanceState.containsKey(THEME_PARAM))
        		savedInstanceStateArg = savedInstanceState.getBoolean(THEME_PARAM);

	}
	
	public void put(Bundle savedInstanceState) {
       savedInstanceState.putBoolean(AbstractThemePasser.THEME_PARAM, (currentTheme()==Theme.SYS));
	}
	
	private boolean shouldUseSysTheme() {

		// use sys theme if told to do so by passed args
		Intent intent = act.getIntent();
		Bundle b = intent.getExtras();
		// Extras without THEME_PARAM still fall back to the saved flag.
		if(b!=null)
			return b.getBoolean(THEME_PARAM, savedInstanceStateArg);
		
		Log.i(TAG, "apply. no args");
		return savedInstanceStateArg;
	}

	private Theme currentTheme() {
		return currentTheme;
	}	

	protected abstract int getSystemRes(boolean largeContent);
	protected abstract int getAppRes(boolean largeContent);

	public void apply(boolean largeContent, Bundle savedInstanceState) {
		get(savedInstanceState);
		apply(largeContent);
	}
	
	public void apply(boolean largeContent) {
		apply(shouldUseSysTheme(), largeContent);
	}
	
	public void apply(boolean useSystemTheme, boolean largeContent) {
		
		if(useSystemTheme) {
			currentTheme = Theme.SYS;
			act.setTheme(getSystemRes(largeContent));
		} else {
			currentTheme = Theme.APP;
			act.setTheme(getAppRes(largeContent));
		}
	}

	public Intent getActivityIntent(Class<?> actClass) {
		Intent intent = new Intent(act, actClass);
		
       intent.putExtra(AbstractThemePasser.THEME_PARAM, currentTheme()==AbstractThemePasser.Theme.SYS);
       
       return intent;
	}
	
	// try using the system theme by default
	public static boolean useSysThemeOnInstall() {
		// True on Honeycomb (API 11) and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

}
