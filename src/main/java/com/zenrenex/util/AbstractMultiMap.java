package com.zenrenex.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The element operations of a multimap, built on its Map operations, which go straight to the map
 * given to the constructor (or which a subclass that gives none supplies itself). A key's
 * collection is made by the factory when its first element is added; it stays in the map when its
 * last element is removed. put replaces a key's whole collection rather than adding to it.
 */
public abstract class AbstractMultiMap<K, C extends Collection<E>, E> implements MultiMap<K, C, E>, Serializable {

	private static final long serialVersionUID = 1L;
	private final CollectionFactory<C, E> mFactory;
	private final Map<K, C> mDelegateMap;

	protected AbstractMultiMap(CollectionFactory<C, E> factory) {
		this(factory, null);
	}

	protected AbstractMultiMap(CollectionFactory<C, E> factory, Map<K, C> delegateMap) {
		mFactory = factory;
		mDelegateMap = delegateMap;
	}

	@Override
	public void clear() {
		mDelegateMap.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mDelegateMap.containsKey(key);
	}

	/**
	 * Compares whole collections, not single elements.
	 */
	@Override
	public boolean containsValue(Object value) {
		return mDelegateMap.containsValue(value);
	}

	@Override
	public Set<Map.Entry<K, C>> entrySet() {
		return mDelegateMap.entrySet();
	}

	/**
	 * The stored collection itself, so changes to it show in the map; null for a missing key.
	 */
	@Override
	public C get(Object key) {
		return mDelegateMap.get(key);
	}

	@Override
	public boolean isEmpty() {
		return mDelegateMap.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return mDelegateMap.keySet();
	}

	@Override
	public C put(K key, C value) {
		return mDelegateMap.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends C> map) {
		mDelegateMap.putAll(map);
	}

	@Override
	public C remove(Object key) {
		return mDelegateMap.remove(key);
	}

	@Override
	public int size() {
		return mDelegateMap.size();
	}

	@Override
	public Collection<C> values() {
		return mDelegateMap.values();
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
