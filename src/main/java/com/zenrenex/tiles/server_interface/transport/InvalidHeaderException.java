/*
 * Server-response failure holding a message plus the header in question as an Option, which may be
 * empty.
 */
package com.zenrenex.tiles.server_interface.transport;

import com.zenrenex.util.Option;

public class InvalidHeaderException extends ServerResponseException {
    private final Option<String> mHeader;

    public InvalidHeaderException(String msg, Option<String> pHeader) {
        super(msg);
        mHeader = pHeader;
    }

    public Option<String> header() {
        return mHeader;
    }
}
