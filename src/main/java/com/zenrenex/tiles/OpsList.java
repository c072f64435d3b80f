/*
 * ArrayList of content provider operations that writes each operation to the info log under TAG as
 * it is added through add or addAll.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;

import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class OpsList extends ArrayList<ContentProviderOperation> {
	public static final String TAG = OpsList.class.getName();

	public OpsList() {
		super();
	}

	public OpsList(Collection<? extends ContentProviderOperation> collection) {
		super(collection);
	}

	@Override
	public boolean add(ContentProviderOperation object) {
		// The log line calls toString first, so a null operation throws NullPointerException
		// before anything is stored.
		Log.i(TAG, "add: " + object.toString());
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends ContentProviderOperation> collection) {
		for (ContentProviderOperation op : collection) {
			Log.i(TAG, "addAll: " + op.toString());
		}
		return super.addAll(collection);
	}

}
