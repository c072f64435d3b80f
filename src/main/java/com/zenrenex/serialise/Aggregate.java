/*
 * Keyed collection of entries that can be read one at a time, as nested aggregates, or counted.
 */
package com.zenrenex.serialise;

public interface Aggregate<I, O> extends PrimEncapsulated<I>{
	public O getEnc(I name) throws MissingInParseException ;
	public Aggregate<I, O> getAggregate(I name) throws MissingInParseException ;
	public int size();
}
