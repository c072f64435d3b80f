/*
 * Closed set of two string keys; OBJ_KEY is sent as "obj" while ROW_KEY keeps its full name,
 * "row_key".
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.ValueConst;

public final class SpoolKey extends ValueConst<String> {
    public static final SpoolKey
    OBJ_KEY = new SpoolKey("obj"),
    
    ROW_KEY = new SpoolKey("row_key");
    
    private SpoolKey(String key) {
        super(key);
    }
}
