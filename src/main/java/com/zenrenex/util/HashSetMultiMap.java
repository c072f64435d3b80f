package com.zenrenex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map operations go straight to a HashMap from key to set. The sets are HashSets, so each element
 * is held at most once per key. put replaces a key's whole set rather than adding to it.
 */
public class HashSetMultiMap<K, C extends Set<E>, E> extends AbstractMultiMap<K, C, E>
{
    private static final long serialVersionUID = 1L;
    private final Map<K, C> mDelegateMap;

    /**
     * Makes HashSets; removeOne takes whichever element the set's iterator gives first.
     */
    private static final class SetFactory<E> implements CollectionFactory<Set<E>, E>
    {
        @Override
        public Set<E> inst()
        {
            return new HashSet<E>();
        }

        @Override
        public Set<E> inst(Collection<? extends E> pSeed)
        {
            return new HashSet<E>(pSeed);
        }

        @Override
        public E removeOne(Set<E> pColl)
        {
            // Throws NoSuchElementException on an empty set.
            final Iterator<E> it = pColl.iterator();
            final E val = it.next();
            it.remove();
            return val;
        }
    }

    @SuppressWarnings("unchecked")
    public HashSetMultiMap()
    {
        super((CollectionFactory<C, E>) (CollectionFactory<?, E>) new SetFactory<E>());
        this.mDelegateMap = new HashMap<K, C>();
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
        // Compares whole sets, not single elements.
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
        // The stored set itself, so changes to it show in the map; null for a missing key.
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
}
