/*
 * Security exception with no message that carries an optional header string, which header()
 * returns unchanged to whoever catches it.
 */
package com.zenrenex.tiles.server_interface.transport;

import com.zenrenex.util.Option;

import java.security.GeneralSecurityException;

public class IncorrectSignatureException extends GeneralSecurityException {
    private final Option<String> mHeader;

    public IncorrectSignatureException(Option<String> header) {
        mHeader = header;
    }

    public Option<String> header() {
        return mHeader;
    }
}
