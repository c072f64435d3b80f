/*
 * HTTPException subtype, so handlers for HTTPException or IOException also catch it.
 */
package com.zenrenex.tiles.server_interface.transport;

public class NoContentException extends HTTPException {
    public NoContentException() {
    }

    public NoContentException(String msg) {
        super(msg);
    }
}
