/*
 * An immutable record of a tile id, an optional pub id and a title, written as tileId_pubId_title.
 * Both ids are 32 lowercase letters or digits, and an empty middle part means no pub id. For
 * values in that form, toString and newInstance undo each other, and equality and hashing ignore
 * the title.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.serialise.ParseException;
import com.zenrenex.util.Rtu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shared {
    /**
     * The title group is greedy and may contain underscores. For example, a 32-character id
     * followed by "__My_tile" gives a null pub id and the title "My_tile".
     */
    private static final Pattern PENDING_TILE_ID_PUB_ID_TITLE = Pattern.compile("^([a-z0-9]{32})_((?:[a-z0-9]{32})?)_(.*)$");

    private final String mTileId;
    private final String mPubId;
    private final String mTitle;

    public Shared(String tileId, String pubId, String title) {
        mTileId = tileId;
        mPubId = pubId;
        mTitle = title;
    }

    public String tileId() {
        return mTileId;
    }

    public String pubId() {
        return mPubId;
    }

    public String title() {
        return mTitle;
    }
    /**
     * The title is not compared, so two values with the same ids but different titles are equal,
     * which matches hashCode.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null) {
            return false;
        } else if(o instanceof Shared) {
            Shared that = (Shared) o;
            if(Rtu.safeEq(this.tileId(), that.tileId())
             && Rtu.safeEq(this.pubId(), that.pubId())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // This expects a non-null tile id; a null pub id contributes 0.
        return this.tileId().hashCode() ^ (this.pubId() == null ? 0 : this.pubId().hashCode());
    }

    public static Shared newInstance(String s) throws ParseException {
        Matcher matcher = PENDING_TILE_ID_PUB_ID_TITLE.matcher(s);
        if(matcher.matches()) {
            // an empty pub id means none
            String pubId = matcher.group(2);
            return new Shared(
                    matcher.group(1),
                    ("".equals(pubId) ? null : pubId),
                    matcher.group(3)
            );
        } else {
            throw new ParseException("failed to parse "+s);
        }
    }

    /**
     * The whole string is validated, but only the tile id group is returned, without building a
     * Shared.
     */
    public static String extractTileId(String s) throws ParseException {
        Matcher matcher = PENDING_TILE_ID_PUB_ID_TITLE.matcher(s);
        if(matcher.matches()) {
            return matcher.group(1);
        } else {
            throw new ParseException("failed to parse "+s);
        }
    }

    public String toString() {
        // A null pub id is written as an empty part, so newInstance reads it back as null.
        return tileId()
                + "_"
                + (pubId() != null ? pubId() : "")
                + "_"
                + title();
    }
}
