/*
 * Checked exception carrying a message about an invalid database state.
 */
package com.zenrenex.tiles;

public class InvalidDbStateException extends Exception {

    public InvalidDbStateException(String msg) {
        super(msg);
    }
}
