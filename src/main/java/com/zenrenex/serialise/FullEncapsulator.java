/*
 * Takes names tagged with a wire Type and composes the result as O.
 */
package com.zenrenex.serialise;

public interface FullEncapsulator<IName, OName, O> extends Contributer<IName, Type, OName>, CompleteEncapsulator<O> {	
}
