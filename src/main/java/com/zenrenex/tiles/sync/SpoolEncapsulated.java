/*
 * Wraps a JSON object so that a spool entry's transaction number comes from its sync field, or is
 * -1 when that field is absent.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.serialise.MissingInParseException;

import org.json.JSONObject;

public class SpoolEncapsulated extends JSONEncapsulated implements TransEncapsulated<String, Integer> {

    public SpoolEncapsulated(JSONObject json) {
        super(json);
    }

    @Override
    public long getTrans() throws MissingInParseException {
        if(has("sync")) {
            return getLong("sync");
        } else {
            return -1L;
        }
    }
}
