/*
 * Security exception holding only a detail message; being a GeneralSecurityException, it is
 * checked.
 */
package com.zenrenex.tiles.server_interface.transport;

import java.security.GeneralSecurityException;

public class SuperfluousSignatureException extends GeneralSecurityException {
    public SuperfluousSignatureException(String detailMessage) {
        super(detailMessage);
    }
}
