/*
 * Extends Encapsulated with getTrans, a long value whose read may throw MissingInParseException.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.MissingInParseException;

public interface TransEncapsulated<I, K> extends Encapsulated<I, K> {
    long getTrans() throws MissingInParseException;
}
