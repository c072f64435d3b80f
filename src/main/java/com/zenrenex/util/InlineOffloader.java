package com.zenrenex.util;

import com.zenrenex.net.Offloader;
import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.SerialiseException;

/**Provide an offloader which does not actually offload.
 * It just does the work in the current calling thread
 * 
 *
 */
public class InlineOffloader<A> implements Offloader<A>{
	/**
	 * Runs the modifier on the caller's thread, so its exceptions reach the caller directly.
	 */
	@Override
	public void mod(Ii<Modifier<A, SerialiseException>, A> pPair)
			throws SerialiseException {
		pPair.fst().mod(pPair.snd());
	}
}
