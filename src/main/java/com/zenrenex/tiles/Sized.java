package com.zenrenex.tiles;

import com.zenrenex.util.Ii;

/**
 * Exposes a pair of integer dimensions through dims.
 */
public interface Sized {
	public Ii<Integer, Integer> dims();
}
