/*
 * Base for arg-encapsulators that read from the PrimEncapsulated source passed at construction;
 * the typed getters and has forward to that source, so a missing name raises
 * MissingInParseException there.
 */
package com.zenrenex.serialise;

public abstract class AbstractArgEncapsulator<Iname, Oname, C> implements ArgEncapsulator<Iname, Oname, C> {
    protected PrimEncapsulated<Iname> mSrc;
	
	public AbstractArgEncapsulator(PrimEncapsulated<Iname> src){
		mSrc = src;
	}
	
	protected Long getLong(Iname name) throws MissingInParseException{ return mSrc.getLong(name);}
	protected String getString(Iname name) throws MissingInParseException{ return mSrc.getString(name);}
	protected byte[] getBlob(Iname name) throws MissingInParseException{ return mSrc.getBlob(name);}
	
	@Override
	public boolean has(Iname name){ return mSrc.has(name);}
}
