package com.zenrenex.util;

import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.SerialiseException;

/**
 * A StateMachine that is also a {@link Modifier} of Runnables.
 */
public interface DrivenStateMachine<S extends State> extends StateMachine<S>, Modifier<Runnable, SerialiseException>{
}
