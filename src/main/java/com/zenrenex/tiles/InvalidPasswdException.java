/*
 * Password-specific InvalidFieldValException; catching it also catches its subtypes in this
 * package.
 */
package com.zenrenex.tiles;

public class InvalidPasswdException extends InvalidFieldValException {

    private static final long serialVersionUID = 1L;

    public InvalidPasswdException(String msg) {
        super(msg);
    }

}
