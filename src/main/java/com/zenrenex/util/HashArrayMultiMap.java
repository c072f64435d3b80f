/*
 * Provides the map operations of a multi-map whose values are lists by forwarding each one to a
 * private HashMap from key to List; the superclass receives a ListFactory at construction. Each
 * method returns the HashMap's result unchanged, so get gives null for an absent key and the key,
 * entry and value collections are the HashMap's live views.
 */
package com.zenrenex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashArrayMultiMap<K,E> extends AbstractMultiMap<K, List<E>, E>
{
    private static final long serialVersionUID = 1L;
    private Map<K,List<E>> mDelegateMap;
    
    
    public HashArrayMultiMap()
    {
        super(new ListFactory<E>());
        this.mDelegateMap = new HashMap<K,List<E>>();
        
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
        // Matches whole lists against value, not single elements, since the map's values are the
        // lists.
        return this.mDelegateMap.containsValue(value);
    }

    @Override
    public Set<java.util.Map.Entry<K, List<E>>> entrySet()
    {
        return this.mDelegateMap.entrySet();
    }

    @Override
    public List<E> get(Object key)
    {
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
    public List<E> put(K key, List<E> value)
    {
        // Replaces the whole list for key and returns the previous list, or null.
        return this.mDelegateMap.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends List<E>> map)
    {
        this.mDelegateMap.putAll(map);
    }

    @Override
    public List<E> remove(Object key)
    {
        return this.mDelegateMap.remove(key);
    }

    @Override
    public int size()
    {
        return this.mDelegateMap.size();
    }

    @Override
    public Collection<List<E>> values()
    {
        return this.mDelegateMap.values();
    }
}
