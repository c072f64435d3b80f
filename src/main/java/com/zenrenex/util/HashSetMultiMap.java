package com.zenrenex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Map operations go straight to a HashMap from key to set. The sets are HashSets, so each element
 * is held at most once per key.
 */
public class HashSetMultiMap<K, C extends Set<E>, E> extends AbstractMultiMap<K, C, E>
{
    private static final long serialVersionUID = 1L;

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
        super((CollectionFactory<C, E>) (CollectionFactory<?, E>) new SetFactory<E>(),
                new HashMap<K, C>());
    }
}
