package com.zenrenex.util;

/**
 * Utility class which callers call on major changes 
 * to notify any listeners to do their own update.
 * 
 */
public class ChangeUpdater<T> implements GroupInspector<T> {
	/**
	 * Returned by getCount until setCount is first called.
	 */
	public static final int UNDEFINED_NUM_GROUPS = -1;
	private T mTag;

	public ChangeUpdater(final T pTag) {
		mTag = pTag;
	}

	private int numGroups = UNDEFINED_NUM_GROUPS;
	private ChangeListener<T> changeListener;
	
	/**
	 * Every call notifies the listener, even when the count is unchanged.
	 */
	public void setCount(final int pNum){
		numGroups = pNum;
		
		updateListener();
	}
	
	/**
	 * Does nothing when no listener is set.
	 */
	public void updateListener(){
		if (changeListener != null) {
			changeListener.onChangeEvent(mTag);
		}
	}
	
	@Override
	public int getCount() {
		return numGroups;
	}

	@Override
	public void setChangeListener(final ChangeListener<T> pList) {
		changeListener = pList;
	}

	@Override
	public void removeChangeListener() {
		changeListener = null;
	}

}
