/*
 * Request base that adds no signing: the command and URL go straight to HttpRequest, which
 * supplies the response-to-JSON handling, while subclasses supply the rest.
 */
package com.zenrenex.tiles.server_interface.transport;

import com.zenrenex.net.ExceptionResponse;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.UnsignedAsyncRequest;
import com.zenrenex.serialise.FlexibleEncapsulator;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class UnsignedHttpRequest<F extends FlexibleEncapsulator<String, F, ?>>
        extends HttpRequest<F>
        implements UnsignedAsyncRequest<HttpUriRequest,
        ExceptionResponse<HttpResponse, IOException>> {

    private static final String TAG = UnsignedHttpRequest.class.getName();

    /**
     * Protected, so only subclasses or classes in this package can create instances.
     */
    protected UnsignedHttpRequest(HttpCmd<F, ?, ?> cmd, String url) {
        super(cmd, url);
    }
}
