/*
 * GeneralSecurityException subtype carrying only a detail message, passed straight to the
 * superclass.
 */
package com.zenrenex.tiles.server_interface.transport;

import java.security.GeneralSecurityException;

public class UnpairedKeysException extends GeneralSecurityException {
    public UnpairedKeysException(String detailMessage) {
        super(detailMessage);
    }
}
