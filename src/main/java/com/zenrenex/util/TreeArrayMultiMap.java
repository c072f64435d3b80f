package com.zenrenex.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map operations go straight to a TreeMap from key to list, so keys are in their natural order.
 * The lists are ArrayLists made by {@link ListFactory}. put replaces a key's whole list rather than
 * appending to it.
 */
public class TreeArrayMultiMap<K, C extends List<E>, E> extends AbstractMultiMap<K, C, E> implements SortedMultiMap<K, C, E>
{
    private static final long serialVersionUID = 1L;
    private final TreeMap<K, C> mDelegateMap;

    @SuppressWarnings("unchecked")
    public TreeArrayMultiMap()
    {
        super((CollectionFactory<C, E>) (CollectionFactory<?, E>) new ListFactory<E>());
        this.mDelegateMap = new TreeMap<K, C>();
    }

    @Override
    public void clear()
    {
        this.mDelegateMap.clear();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return this.mDelegateMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        // Compares whole lists, not single elements.
        return this.mDelegateMap.containsValue(value);
    }

    @Override
    public Set<Map.Entry<K, C>> entrySet()
    {
        return this.mDelegateMap.entrySet();
    }

    @Override
    public C get(Object key)
    {
        // The stored list itself, so changes to it show in the map; null for a missing key.
        return this.mDelegateMap.get(key);
    }

    @Override
    public boolean isEmpty()
    {
        return this.mDelegateMap.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        return this.mDelegateMap.keySet();
    }

    @Override
    public C put(K key, C value)
    {
        return this.mDelegateMap.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends C> map)
    {
        this.mDelegateMap.putAll(map);
    }

    @Override
    public C remove(Object key)
    {
        return this.mDelegateMap.remove(key);
    }

    @Override
    public int size()
    {
        return this.mDelegateMap.size();
    }

    @Override
    public Collection<C> values()
    {
        return this.mDelegateMap.values();
    }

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
