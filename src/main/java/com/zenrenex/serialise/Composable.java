package com.zenrenex.serialise;

/** interface indicating that something has compose method,
 * for grabbing (value representations of) its current state 
 *        */
public interface Composable<O> {	
	public O compose() throws EncodeException ;
}
