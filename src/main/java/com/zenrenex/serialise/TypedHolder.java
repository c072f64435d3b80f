package com.zenrenex.serialise;

/** Context information passed into (2 arg) parser methods too
 * and (1 arg) encoders
 * 
 * @param <P> Object parser type
 * @param <O> Object encoder type
 * <br><br>
 * An experiment in lightweight type specialisation. */
public interface TypedHolder<P, O>
extends Contributer<P, Type, Modifier<O, SerialiseException>>
{
    /**
     * Keyed by the parser type P, the same type used as the key parameter of Contributer.
     */
    public boolean has(P name);
}
