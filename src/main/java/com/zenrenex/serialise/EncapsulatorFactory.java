package com.zenrenex.serialise;

public interface EncapsulatorFactory<I, O, C>{
    /** @param values set of values to encapsulate in the arg-encapsulator. */
    public ArgEncapsulator<I, O, C> encapsulator(PrimEncapsulated<I> values);
}
