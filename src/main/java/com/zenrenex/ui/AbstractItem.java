/*
 * Default Interactive base that writes no special contents, offers no suggestion and ignores focus
 * clearing.
 */
package com.zenrenex.ui;

import android.app.Activity;

public abstract class AbstractItem<T extends Interactive<T, A>, A extends Activity & ControlEnabler> implements Interactive<T, A> {

	@Override
	public int describeContents() {return 0;}
	
	@Override
	public T toSuggestion() {
		return null;
	}

	@Override
	public void clearFocus(ActivityView<T, A>Av) {}

}
