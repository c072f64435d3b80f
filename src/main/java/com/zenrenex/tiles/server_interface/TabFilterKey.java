/*
 * Two string keys for filtering by table and by key; the strings are the short forms "tab" and
 * "key".
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.ValueConst;

public class TabFilterKey extends ValueConst<String> {

    public static final TabFilterKey
            TABLES = new TabFilterKey("tab"),
            KEYS = new TabFilterKey("key");

    private TabFilterKey(String key) {
        super(key);
    }
}
