/*
 * Builds an ArgEncapsulator over a given source of primitive values.
 */
package com.zenrenex.serialise;

public interface ArgEncapsulatorMaker<Iname, Oname, C> {
	public ArgEncapsulator<Iname, Oname, C> inst(PrimEncapsulated<Iname> src) throws SerialiseException;
}
