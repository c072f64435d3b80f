package com.zenrenex.util;

/**
 * A state of a state machine. States are singletons, so identity equality serves. The name from
 * s() is what gets stored and what {@link StateFactory} looks states up by, so it must be unique
 * and stable; by default it is the name of the state's class.
 */
public abstract class State {

	public State() {
	}

	/**
	 * The serialised name of this state.
	 */
	public String s() {
		return getClass().getName();
	}

	@Override
	public String toString() {
		return s();
	}
}
