/*
 * Joins TileSelector and CheckOutable into a single type with no members of its own.
 */
package com.zenrenex.tiles.server_interface;

public interface TileSelectorCheckOutable extends TileSelector, CheckOutable {}
