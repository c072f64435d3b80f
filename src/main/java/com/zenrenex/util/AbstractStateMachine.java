package com.zenrenex.util;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.SerialiseException;

/**
 * State machine manager class.
 * 
 *
 * @param <A> object type of the key handled by {@link #toKey(Object)}.
 * @param <S> object type of the state.
 */
public abstract class AbstractStateMachine<A, S extends State> implements StateMachine<S>{
	private static final String TAG = AbstractStateMachine.class.getName();
	private S mStartState;
	private final StateFactory<S> mFact;
	private Exception lastException = null;
	
	public AbstractStateMachine(final S ourStartState, final StateFactory<S> pFactory){
		mStartState = ourStartState;
		mFact = pFactory;
	}
	
	/**
	 * Only the first exception is kept until thrown. Later ones are logged and dropped, so callers
	 * see the earliest failure.
	 */
	protected void delayThrow(final Exception e){
		if(lastException == null){
			lastException = e;
		} else{
			Log.e(TAG,  e);
		}
	}
	
	/**
	 * Clears the held exception before throwing it, so each one is thrown at most once.
	 */
	protected void throwPendingException() throws Exception{
		if(lastException != null){
			final Exception e = lastException;
			lastException = null;
			throw e;
		}
	}

	/**
	 * Throw any holding exception if it matches that expected.
	 * Ensures that the stored exception is discarded.
	 * 
	 * @throws WrongStateException If the held exception is of that type
	 */
	protected void throwPendingWrongStateException() throws WrongStateException{
		// A held exception of another type stays held for throwPendingException.
		if(lastException != null){ 
			if(lastException instanceof WrongStateException){
				final WrongStateException e = (WrongStateException)lastException;
				lastException = null;
				throw e;
			}
		}
	}
	
	/**
	 * Throw any holding exception if it matches that expected.
	 * Ensures that the stored exception is discarded.
	 * 
	 * @throws SerialiseException If the held exception is of that type
	 */
	protected void throwPendingSerialiseException() throws SerialiseException{
		// As above, an exception of another type stays held.
		if(lastException != null){ 
			if(lastException instanceof SerialiseException){
				final SerialiseException e = (SerialiseException)lastException;
				lastException = null;
				throw e;
			}
		}
	}
	
	
	/**
	 * Changes state of this state machine from expectations.
	 *
	 * @param expectedCur The expected current state, which is checked against the stored state. 
	 * This will generally be the current state.
	 * @param newState The new state, to which the state machine will transition.
	 * If this is the same state as expectedCur, the state transition is ignored.
	 * 
	 * If there is a mismatch between the observed and expected current
	 * state then a WrongStateException is held for a later throw.
	 * 
	 *
	 * @see com.zenrenex.util.StateMachine#change(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void change(final S expectedCur, final S newState) {
		try {
			// Reading the state may reset the stored value to the start state when the stored
			// string does not parse.
			if(getState().equals(expectedCur)){
				if(!expectedCur.equals(newState)){
					setState(newState);
				}//else no state change required.
			} else{
				// On a mismatch the state is left unchanged. The error surfaces only through a
				// later throwPending call.
				delayThrow(new WrongStateException("cur: " + getState() + " old: " + expectedCur + " new: " + newState));
			}
		} catch (final SerialiseException e) {
			delayThrow(e);
		}
	}
	
	/**
	 * Checks to see if pState matches the start state, as defined at construction.
	 */
	protected boolean isStartState(final S pState){
		return mStartState.equals(pState);
	}

	protected final S resetState() throws EncodeException {
		setState(mStartState);
		return mStartState;
	}

	private void setState(final S s) throws EncodeException {
		Log.i(TAG, "new state: " + s);
		setStateStr(serState(s));
	}
	
	protected abstract String getStateStr() throws MissingInParseException;

	/**
	 * deserState must be able to map this string back through the factory, or the state resets on
	 * the next read.
	 */
	public static <S extends State> String serState(final S s) {
		return s.s();
	}
	
	protected abstract void setStateStr(final String stateStr) throws EncodeException ;

	@Override
	public final S getState() throws EncodeException {
		// A missing or unparseable state string writes the start state back, so this getter can
		// modify storage.
		try {
			return deserState(mFact, getStateStr());
		} catch (final SerialiseException e) {
			// No valid state found, so state is reset to the default.
			return resetState();
		}
	}
	
	/**
	 * Converts the string representation of a state to its instance form
	 * using the given factory.
	 * 
	 * @param stateStr - String representation of a state
	 * @return Instance representation for the respective stateStr.
	 * @throws SerialiseException If the stateStr is not recognised or if theres a problem initing it.
	 */
	public static <S extends State> S deserState(final StateFactory<S> pFactory, final String stateStr) throws SerialiseException {
		// Any Throwable from the factory, including Errors, becomes a SerialiseException, which
		// getState treats as a reset.
		try {
			return pFactory.name2State(stateStr);
		} catch (Throwable e) {
			Log.e(TAG, e);
			throw new SerialiseException("failed to init instance of " + stateStr);
		}
	}	

	/**
	 * Returns the instance unchanged unless a subclass overrides it.
	 */
	protected A toKey(final A pInst){
		return pInst;
	}	
}
