/*
 * Combines typed name lookup with compose, which builds a C from the arguments it holds.
 */
package com.zenrenex.serialise;

public interface ArgEncapsulator<Iname, Oname, C> extends Composable<C>, TypedHolder<Iname, Oname>{ }
