/*
 * Source of a jdeferred Promise that can be closed with try-with-resources.
 */
package com.zenrenex.threading;

import org.jdeferred.Promise;

public interface Promiser<A,B,C> extends java.lang.AutoCloseable {
    public Promise<A,B,C> promise();
}
