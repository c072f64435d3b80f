/*
 * Interface for components that can be paused and later resumed.
 */
package com.zenrenex.tiles;

public interface Pauseable {
	public void pause();
	public void resume();
}
