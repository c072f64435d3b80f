/*
 * A Parcelable, comparable self-typed item that converts to and from views and suggestions, for an
 * activity that is also a ControlEnabler.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;

public interface Interactive<T extends Interactive<T, A>, A extends Activity & ControlEnabler> extends Parcelable, Comparable<T> {

	void clearFocus(ActivityView<T, A> activityViews);

	T toSuggestion();

	T toInteractive(View view);

	void toView(A a, ActivityView<T, A> activityViews);

}
