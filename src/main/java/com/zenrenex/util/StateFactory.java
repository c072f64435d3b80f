/*
 * Builds a lookup from each state's serialised name, as produced by AbstractStateMachine.serState,
 * back to the state, and rejects unknown names with IllegalArgumentException. If two states
 * serialise to the same name, the later array entry replaces the earlier one.
 */
package com.zenrenex.util;

import java.util.HashMap;
import java.util.Map;

public class StateFactory<S extends State> {

	private final Map<String, S> mName2State;

	public StateFactory(S[] NAME_2_STATE) {
		mName2State = new HashMap<>();
		for (int i = 0; i < NAME_2_STATE.length; ++i) {
			final S state = NAME_2_STATE[i];
			mName2State.put(AbstractStateMachine.serState(state), state);
		}
	}

	public S name2State(String name) {
		if (!mName2State.containsKey(name)) {
			throw new IllegalArgumentException(name + " not found in NAME_2_STATE");
		}
		return mName2State.get(name);
	}
}
