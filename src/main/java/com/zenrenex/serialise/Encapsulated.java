package com.zenrenex.serialise;

/** Generic complete returnable tuple value set, for parsing from.
 * Standalone tuples, having a set of names I,
 * and collections of them, which can be mapped using identifiers K
 *        */
public interface Encapsulated<I, K> extends PrimEncapsulated<I>{
    public Encapsulated<I, K> getEnc(I name) throws MissingInParseException ;
    public Aggregate<K, Encapsulated<I, K>> getAggregate(I name) throws MissingInParseException ;
}
