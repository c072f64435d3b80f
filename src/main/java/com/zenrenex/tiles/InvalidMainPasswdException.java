/*
 * Package-private InvalidPasswdException subtype, so handlers catching InvalidPasswdException also
 * receive it.
 */
package com.zenrenex.tiles;

class InvalidMainPasswdException extends InvalidPasswdException {

    public InvalidMainPasswdException(String msg) {
        super(msg);
    }

}
