/*
 * Iterator that is also AutoCloseable, so it can be used in try-with-resources.
 */
package com.zenrenex.util;

import java.util.Iterator;

public interface AutoCloseableIterator<E> extends Iterator<E>, AutoCloseable {

}
