/*
 * Aggregate that can also compose itself into an O and give its entries in full form.
 */
package com.zenrenex.serialise;

public interface FullAggregate<I, K, O> extends Composable<O>, Aggregate<I, K>{
	public K getFullEnc(I name) throws MissingInParseException ;
	public Aggregate<I, K> getFullAggregate(I name) throws MissingInParseException ;
}
