/*
 * Takes A values one at a time, then composes them into a B.
 */
package com.zenrenex.serialise;

public interface AggregateComposable<A, B> extends Composable<B>{  
	public void add(A arg) ; 
	public int length();
}
