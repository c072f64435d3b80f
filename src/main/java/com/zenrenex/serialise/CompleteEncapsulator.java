package com.zenrenex.serialise;

/** Complete means you aren't filling in any sort of gap label set, they are
 * all known in advance        */
public interface CompleteEncapsulator<O> extends Composable<O>{
	/** puts in all keys */
	public void putAll();
}
