/*
 * Checked IOException type for HTTP failures, with an optional detail message.
 */
package com.zenrenex.tiles.server_interface.transport;

import java.io.IOException;

public class HTTPException extends IOException {
    public HTTPException() {
    }

    public HTTPException(String message) {
        super(message);
    }
}
