package com.zenrenex.util;

/**
 * General use listener / event handler.
 */
public interface ChangeListener<T> {
	/**
	 * General use method.
	 * 
	 * It is recommended that the arguments govern what data is fetched.
	 * It is reccommended that any implementations run the real work task in the background.
	 */
	void onChangeEvent(final T pTag);	
}
