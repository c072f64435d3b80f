package com.zenrenex.ui;

import android.view.View;

/**
 * Finds the views of a screen by id.
 */
public interface ViewHolder {
	/**
	 * @return the view with this id, or null if there is none
	 */
	View viewFind(int id);
}
