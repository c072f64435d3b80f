/*
 * Iterable that also offers an iterator which can be closed after traversal.
 */
package com.zenrenex.util;

public interface AutoCloseableIterable<T> extends Iterable<T>{
	AutoCloseableIterator<T> closingIterator();
}
