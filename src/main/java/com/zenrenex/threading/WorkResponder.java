package com.zenrenex.threading;

/**
 * The returned Runnable runs on the queue's thread. work() itself runs on the calling thread.
 */
public interface WorkResponder {

	/**
	 * Called by another thread. Might do work on behalf of another thread and/or 
	 * returns a Runnable to be added to a message queue (so must avoid blocking operations).
	 * @return the Runnable to be added to a message queue
	 */
	public abstract Runnable work();
}
