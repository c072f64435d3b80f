/*
 * A multimap from keys to lists of values whose SortedMap calls are answered by the same TreeMap
 * that AbstractMultiMap is given, so both see one set of entries.
 */
package com.zenrenex.util;

import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map operations go straight to a TreeMap from key to list, so keys are in their natural order.
 * The lists are ArrayLists made by {@link ListFactory}.
 */
public class TreeArrayMultiMap<K, C extends List<E>, E> extends AbstractMultiMap<K, C, E> implements SortedMultiMap<K, C, E>
{
    private static final long serialVersionUID = 1L;
    private final TreeMap<K, C> mDelegateMap;

    public TreeArrayMultiMap()
    {
        this(new TreeMap<K, C>());
    }

    /**
     * Private so that one TreeMap, made by the public constructor before super() can run, is both
     * handed to AbstractMultiMap and kept here for the sorted calls.
     */
    @SuppressWarnings("unchecked")
    private TreeArrayMultiMap(TreeMap<K, C> delegateMap)
    {
        // Java allows no direct cast from ListFactory's type to CollectionFactory<C, E>, so it
        // goes through a wildcard type; the cast is unchecked.
        super((CollectionFactory<C, E>) (CollectionFactory<?, E>) new ListFactory<E>(), delegateMap);
        this.mDelegateMap = delegateMap;
    }

    /**
     * Null here, as the public constructor builds its TreeMap with no comparator.
     */
    @Override
    public Comparator<? super K> comparator()
    {
        return this.mDelegateMap.comparator();
    }

    @Override
    public SortedMap<K, C> subMap(K fromKey, K toKey)
    {
        return this.mDelegateMap.subMap(fromKey, toKey);
    }

    @Override
    public SortedMap<K, C> headMap(K toKey)
    {
        return this.mDelegateMap.headMap(toKey);
    }

    @Override
    public SortedMap<K, C> tailMap(K fromKey)
    {
        return this.mDelegateMap.tailMap(fromKey);
    }

    @Override
    public K firstKey()
    {
        return this.mDelegateMap.firstKey();
    }

    @Override
    public K lastKey()
    {
        return this.mDelegateMap.lastKey();
    }
}
