package com.zenrenex.tiles;

import com.zenrenex.util.Ii;

import java.util.List;

/**
 * Receives stroke additions, singly or as a list, and deletions bounded by delUntil.
 */
public interface StrokeMonitor {
	public void add(ImmutableStroke s);
	public void addAll(List<ImmutableStroke> strokes);
	
	public void delete(int delUntil, Ii<Integer, ImmutableStroke> lastBelowDel);
}
