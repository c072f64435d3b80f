/*
 * Creates empty or seeded collections and removes one element from a collection in place.
 */
package com.zenrenex.util;

import java.util.Collection;

public interface CollectionFactory<C extends Collection<T>, T> {
	C inst();
	C inst(final Collection<? extends T> pSeed);

	/* Alter in place. */
	T removeOne(final C pC);
}
