/*
 * IOException base with an optional message; InvalidHeaderException extends it.
 */
package com.zenrenex.tiles.server_interface.transport;

import java.io.IOException;

public class ServerResponseException extends IOException {
    public ServerResponseException() {
    }

    public ServerResponseException(String msg) {
        super(msg);
    }
}
