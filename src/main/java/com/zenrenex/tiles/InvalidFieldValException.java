/*
 * Checked exception for an invalid field value; InvalidPasswdException builds on it.
 */
package com.zenrenex.tiles;

public class InvalidFieldValException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFieldValException(String msg) {
        super(msg);
    }

}
