package com.zenrenex.tiles;

import android.content.Context;

import com.zenrenex.util.LocalInteractor;

/**
 * Passes the context and a responder name built from this class name to LocalInteractor;
 * subclasses share the LOCAL_TILE_ID key.
 */
public class TileIdInteractor extends LocalInteractor {

    private static final String
        TAG = TileIdInteractor.class.getName(),
        ID_RESPONDER = TAG + ".id_responder";
    protected static final String
        LOCAL_TILE_ID = "tile_id";

    protected TileIdInteractor(Context act) {
        super(act, ID_RESPONDER);
    }
}
