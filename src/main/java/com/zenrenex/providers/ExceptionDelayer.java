/*
 * Stores the last throwable set and rethrows it on throwIt(), if any.
 */
package com.zenrenex.providers;

class ExceptionDelayer<E extends Throwable> {
	
	private E ex;
	
	public ExceptionDelayer() {
		this.ex = null;
	}
	
	public void set(E ex) {
		this.ex = ex;
	}
	
	public void throwIt() throws E {
		if(ex != null) {
			throw ex;
		}
	}
	
}
