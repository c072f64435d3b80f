/*
 * Base for this package's JSON requests: the response stream is read into one string, parsed as a
 * JSON object, wrapped in a JSONEncapsulated and handed to onObject, which subclasses override. If
 * the text is not valid JSON, the result is a ParseException carrying the raw text, and a null
 * response is dropped without error.
 */
package com.zenrenex.tiles.server_interface.transport;

import com.zenrenex.net.AsyncRequest;
import com.zenrenex.net.ExceptionResponse;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpRequest<F extends FlexibleEncapsulator<String, F, ?>>
        extends com.zenrenex.net.HttpRequest<F, String>
        implements AsyncRequest<HttpUriRequest,
        ExceptionResponse<HttpResponse, IOException>> {
    private static final String TAG = HttpRequest.class.getName();

    @Override
    protected String convert(InputStream in) {
        // Reads the whole stream into a single string, which onSuccess then parses.
        return Rtu.convertStreamToString(in);
    }

    protected HttpRequest(HttpCmd<F, ?, ?> cmd, String url) {
        super(cmd, tryEnableDebugging(url));
    }

    /**
     * The default only logs that the object went unhandled, so a subclass that does not override
     * this silently ignores replies.
     */
    public void onObject(FullEncapsulated<String, Integer, JSONObject> serialised)
            throws SerialiseException {
        Log.i(TAG, "onObject failed to handle " + serialised);
    }

    @Override
    public void onSuccess(String response) throws SerialiseException {
        if (response == null) {
            // no result was returned to the callback function.
            return;
        }
        try {
            JSONEncapsulated object = new JSONEncapsulated(new JSONObject(response));
            onObject(object);
        } catch (JSONException e) {
            Log.i(TAG, "returned: " + response);
            // The received text is attached so whoever catches the ParseException can see exactly
            // what failed to parse.
            throw new ParseException(e).setReceived(response);
        }
    }

    private static String tryEnableDebugging(String url) {
        return url;
    }
}
