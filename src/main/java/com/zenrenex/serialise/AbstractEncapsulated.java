/*
 * Implements the getters of Encapsulated on one hook, returnable, which subclasses supply.
 * returnableOb checks has first, so returnable is reached only for present names, and a missing
 * name becomes a MissingInParseException that names the requested type.
 */
package com.zenrenex.serialise;

public abstract class AbstractEncapsulated<C, I> implements Encapsulated<C, I> {
   	
    private <T extends Comparable<?>> T returnableCmp(Class<T> type, C name) throws MissingInParseException{	return returnableOb(type, name);}
	private String returnableStr(C name) throws MissingInParseException{	return returnableOb(String.class, name);}
	
	@SuppressWarnings("unchecked")
	protected <T> T returnableOb(Class<T> type, C name) throws MissingInParseException{	
		if(has(name)) return returnable(type, name);
		else throw new MissingInParseException("No " + type + " key named: " +name);
	}
	protected abstract <T> T returnable(Class<T> type, C name) throws MissingInParseException;
	
	@Override
	public Integer getInt(C name) throws MissingInParseException{	
		return returnableCmp(Integer.class, name);
	}
	
	@Override
	public Long getLong(C name) throws MissingInParseException{  
		return returnableCmp(Long.class, name);
	}
	
	@Override
	public String getString(C name) throws MissingInParseException{  
		return returnableStr(name);
	}
	
	@Override
	public Object get(C name) throws MissingInParseException {  
		return returnableOb(Object.class, name);
	}
	
	@Override
	public String toString(C name) throws MissingInParseException {
		// Fetches through get, so the result is the stored object's own toString.
		if(has(name)) {
			return this.get(name).toString();
		}
		throw new MissingInParseException("No key named: " + name);
	}
	
	/**
	 * Throws for every name, present or not, so blob reads work only where a subclass overrides
	 * this.
	 */
	@Override
	public byte[] getBlob(C name) throws MissingInParseException{  
		throw new MissingInParseException("No key named: " + name);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Aggregate<I, Encapsulated<C,I>> getAggregate(C name) throws MissingInParseException {
		// A ClassCastException raised while fetching is rethrown as MissingInParseException, so
		// callers get one exception type for both absent and wrongly typed values.
		try{
			return (Aggregate<I, Encapsulated<C,I>>) returnableOb(Aggregate.class, name);
		}catch(ClassCastException e){
			throw new MissingInParseException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Encapsulated<C,I> getEnc(C name) throws MissingInParseException {
		try{
			return (Encapsulated<C,I>) returnableOb(Encapsulated.class, name);
		}catch(ClassCastException e){
			throw new MissingInParseException(e);
		}
	}
}
