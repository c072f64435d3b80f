/*
 * String keys naming the fields of a conflict report, plus a Code enum for numeric conflict codes.
 * Each Code constructor registers itself in VAL_2_CODE at its numeric index, so Code.inst can look
 * up a constant by number.
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.ValueConst;

import java.util.ArrayList;
import java.util.List;

public final class ConflictKey extends ValueConst<String> {
    public static final ConflictKey
            CODE = new ConflictKey("code"),
            KEY = new ConflictKey("key"),
            UUID = new ConflictKey("uuid"),
            TABLE = new ConflictKey("table"),

    FIELD = new ConflictKey("field"),
            REASON = new ConflictKey("reason"),
            INVALID_VALUE = new ConflictKey("invalid_value"),

    PUB_SHARED_ON = new ConflictKey("pub_shared_on_rfc_3339"),
            URL = new ConflictKey("url"),
            THUMB_URL = new ConflictKey("thumb_url"),
            TITLE = new ConflictKey("title");


    /* maps a numeric code to its Code constant */
    private static final List<Code> VAL_2_CODE = new ArrayList<>();

    private ConflictKey(String val) {
        super(val);
    }

    public enum Code {
        INVALID_ARG(0),
        INVALID(1),
        INVALID_FIELD(2),
        MISSING(3),
        REDIRECT(4),
        SIMUL_UPDATES(5),
        GENERAL(6);

        private final int mCode;

        Code(int code) {
            mCode = code;
            // Pads the list with nulls until the index exists, then fills it. For INVALID_ARG(0),
            // size 0 gets one null added and slot 0 is set. The table lives in the outer class
            // because an enum constructor may not read the enum's own static fields.
            while (VAL_2_CODE.size() <= code) {
                VAL_2_CODE.add(null);
            }
            VAL_2_CODE.set(code, this);
        }

        public int val() {
            return mCode;
        }

        /**
         * Codes outside 0–6 throw IndexOutOfBoundsException; because the declared codes are
         * contiguous, every slot in range holds a constant.
         */
        public static Code inst(int code) {
            return VAL_2_CODE.get(code);
        }
    }

};
