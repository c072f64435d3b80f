/*
 * Checked exception with a message, used for an invalid operation.
 */
package com.zenrenex.tiles;

public class InvalidOpException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidOpException(String msg) {
        super(msg);
    }

}
