/*
 * Key-value lookup contract: list keys, read one value, store one.
 */
package com.zenrenex.util;

import java.util.Set;

public interface AssocArray<K, V> {

	Set<K> keySet();
	V get(K pFrom);
	void put(final K pTo, V pVal);
}
