/*
 * String keys naming the fields a row filter can match on; the private constructor limits the set
 * to the constants declared here.
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.ValueConst;

public class RowFilterKey extends ValueConst<String> {


    /**
     * Each string is the lower-case constant name, e.g. L1 is sent as "l1" and USER_ID as
     * "user_id".
     */
    public static final RowFilterKey
    PIC_ID = new RowFilterKey("pic_id"),
            TILE_ID = new RowFilterKey("tile_id"),
            SCALE = new RowFilterKey("scale"),
            BIN_ID = new RowFilterKey("bin_id"),
            SIZE = new RowFilterKey("size"),
            L1 = new RowFilterKey("l1"),
            R1 = new RowFilterKey("r1"),
            T1 = new RowFilterKey("t1"),
            B1 = new RowFilterKey("b1"),

    USER_ID = new RowFilterKey("user_id");


    private RowFilterKey(String key) {
        super(key);
    }
}
