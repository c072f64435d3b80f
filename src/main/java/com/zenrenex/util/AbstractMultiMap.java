package com.zenrenex.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * The element operations of a multimap, built on the Map operations that subclasses supply. A
 * key's collection is made by the factory when its first element is added; it stays in the map
 * when its last element is removed.
 */
public abstract class AbstractMultiMap<K, C extends Collection<E>, E> implements MultiMap<K, C, E>, Serializable {

	private static final long serialVersionUID = 1L;
	private final CollectionFactory<C, E> mFactory;

	protected AbstractMultiMap(CollectionFactory<C, E> factory) {
		mFactory = factory;
	}

	@Override
	public boolean addOne(K key, E val) {
		C coll = get(key);
		if (coll == null) {
			coll = mFactory.inst();
			put(key, coll);
		}
		return coll.add(val);
	}

	/**
	 * Removes one element from the collection of the given key, as the factory chooses it.
	 *
	 * @return the removed element, or null if the key has no elements.
	 */
	@Override
	public E removeOne(Object key) {
		final C coll = get(key);
		if (coll == null || coll.isEmpty()) {
			return null;
		}
		return mFactory.removeOne(coll);
	}

	/**
	 * Whether the given key has at least one element.
	 */
	@Override
	public boolean containsOne(Object key) {
		final C coll = get(key);
		return coll != null && !coll.isEmpty();
	}

	@Override
	public void mergeAll(Map<? extends K, ? extends E> map) {
		for (final Map.Entry<? extends K, ? extends E> entry : map.entrySet()) {
			addOne(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void mergeAll(MultiMap<? extends K, ? extends C, ? extends E> mm) {
		for (final Map.Entry<? extends K, ? extends C> entry : mm.entrySet()) {
			for (final E val : entry.getValue()) {
				addOne(entry.getKey(), val);
			}
		}
	}
}
