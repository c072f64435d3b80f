/*
 * Collects elements into a JSON array in insertion order and reports how many were added.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.AggregateComposable;

import org.json.JSONArray;

public abstract class AbstractJSONAggregateComposable<E, C> implements AggregateComposable<E, C> {
	protected JSONArray mArray = new JSONArray();
	public void add(E pElts) {
		mArray.put(pElts);
	}
	public int length() {
		return mArray.length();
	}

}
