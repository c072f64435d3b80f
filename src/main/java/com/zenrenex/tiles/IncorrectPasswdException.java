/*
 * Checked exception for an incorrect password. It extends Exception directly, outside the
 * InvalidPasswdException hierarchy.
 */
package com.zenrenex.tiles;

public class IncorrectPasswdException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncorrectPasswdException() { super(); }

    public IncorrectPasswdException(String msg) { super(msg); }


}
