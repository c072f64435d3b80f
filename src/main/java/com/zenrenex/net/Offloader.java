package com.zenrenex.net;

import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Ii;

/**
 * Runs a modifier on its argument, on whatever thread the implementation chooses.
 */
public interface Offloader<A> {
	/**
	 * Applies the modifier held first in the pair to the value held second.
	 */
	public void mod(Ii<Modifier<A, SerialiseException>, A> pPair) throws SerialiseException;
}
