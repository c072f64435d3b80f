/*
 * HTTPException subtype whose only constructor requires a detail message.
 */
package com.zenrenex.tiles.server_interface.transport;

public class NotFoundException extends HTTPException {
    public NotFoundException(String msg) {
        super(msg);
    }
}
