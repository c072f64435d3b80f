/*
 * Yields rows of type A by querying through a ContentResolver, and may fail with EncodeException.
 */
package com.zenrenex.tiles.sync;

import android.content.ContentResolver;

import com.zenrenex.serialise.EncodeException;

public interface RowFilter<A> {
    public A rows(ContentResolver cr) throws EncodeException;
}
