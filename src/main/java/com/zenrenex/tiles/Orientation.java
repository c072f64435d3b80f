/*
 * Enum of the two screen orientations, landscape and portrait.
 */
package com.zenrenex.tiles;

public enum Orientation {LANDSCAPE, PORTRAIT}
