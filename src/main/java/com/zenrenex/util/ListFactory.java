/*
 * Supplies ArrayList-backed lists for CollectionFactory.
 */
package com.zenrenex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListFactory<E> implements CollectionFactory<List<E>, E>{
	@Override
	public List<E> inst() {
		return new ArrayList<E>();
	}

	@Override
	public List<E> inst(Collection<? extends E> pVals) {
		return new ArrayList<E>(pVals);
	}
	@Override
	public E removeOne(List<E> pColl) {
		// Takes the last element, so nothing shifts; an empty list gives index -1, which
		// List.remove rejects with IndexOutOfBoundsException.
		return pColl.remove(pColl.size() - 1);
	}

}
