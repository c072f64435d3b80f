/*
 * Adds to Verifier a method returning a value of type T.
 */
package com.zenrenex.util;

public interface Getter<T> extends Verifier<T>
{
    public T getIt();
}
