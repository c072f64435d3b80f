/*
 * Declares reading the current state and changing from an expected old state to a new one.
 */
package com.zenrenex.util;

import com.zenrenex.serialise.SerialiseException;

public interface StateMachine<S extends State> {

	S getState() throws SerialiseException;
	void change(S old, S new_) throws WrongStateException, SerialiseException;
}
