package com.zenrenex.serialise;

import java.util.List;

/** containing union of sorts of value that may be supplied.
 *        */
public interface FlexibleEncapsulator<IName, O, C> extends Composable<C> { 		
	/** Puts object into batch for later yanking into proper object consturction */
	public <T> O put(IName name, T ob) throws EncodeException;
	public <E, L extends List<E>> O putList(IName name, L obs) throws EncodeException;
	/** Clears current arguments staged for composition by this encapsulator */
	public void clear();
}
