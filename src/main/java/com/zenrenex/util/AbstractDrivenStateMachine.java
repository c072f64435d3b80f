/*
 * Joins AbstractStateMachine's stored-state handling to the DrivenStateMachine contract; the
 * constructor only delegates.
 */
package com.zenrenex.util;

public abstract class AbstractDrivenStateMachine<A, S extends State> extends
		AbstractStateMachine<A, S> implements DrivenStateMachine<S>{

	public AbstractDrivenStateMachine(S startState, StateFactory<S> pFactory) {
		super(startState, pFactory);
	}

}
