/*
 * Package-private InvalidPasswdException subtype for passwords that do not match.
 */
package com.zenrenex.tiles;

class NonMatchingPasswdException extends InvalidPasswdException {
    public NonMatchingPasswdException(String msg) {
        super(msg);
    }
}
