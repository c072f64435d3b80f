package com.zenrenex.tiles;

/** Callback interface called when pic ops are loaded */
public interface PicOpsLoaded {
	/**
	 * Receives the TileOps once they have been loaded.
	 */
	public void onLoad(TileOps ops);
}
