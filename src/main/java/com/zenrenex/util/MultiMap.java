/*
 * A map whose values are collections, adding single-element add, remove, contains and merge
 * operations on top of the Map interface.
 */
package com.zenrenex.util;

import java.util.Collection;
import java.util.Map;

public interface MultiMap<K, C extends Collection<E>, E> extends Map<K, C> {

	boolean addOne (K key, E val);
	E removeOne(Object val);
	boolean containsOne (Object val);
	void mergeAll(Map<? extends K, ? extends E> map);
	void mergeAll(MultiMap<? extends K, ? extends C, ? extends E> mm);
}
