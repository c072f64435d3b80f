/*
 * Combines TileTab with CheckOutable; listing TileSelectorCheckOutable adds nothing beyond those
 * two.
 */
package com.zenrenex.tiles.server_interface;

public interface TileTabCheckOutable extends TileTab, CheckOutable, TileSelectorCheckOutable {
}
