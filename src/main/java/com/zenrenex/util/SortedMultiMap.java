package com.zenrenex.util;

import java.util.Collection;
import java.util.SortedMap;

/**
 * Multimap whose keys are kept in order.
 */
public interface SortedMultiMap<K, C extends Collection<E>, E> extends MultiMap<K, C, E>, SortedMap<K, C> {
}
