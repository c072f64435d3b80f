/*
 * Wraps an input of type A as an Encapsulated keyed by I.
 */
package com.zenrenex.serialise;

public interface EncapsulatedFactory<I, Idx, A>{
    public Encapsulated<I, Idx> encapsulated(A in);
}
