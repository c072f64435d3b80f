/*
 * Builds an HTTP request from a command object and turns the server's reply into typed callbacks.
 * getRequest builds the request once and caches it. To build it, getCommand clears the command,
 * lets the subclass fill its arguments through getArgs, sets the URL and then applies the stored
 * headers. onResponse keeps the response for getResponseHeaders and reads the body either as error
 * text or, through convert, as the parsed output. It then dispatches on the status code to one on*
 * handler, whose defaults send success codes to onSuccess and error codes to onFailure, so a
 * subclass needs only convert, getArgs and onSuccess.
 */
package com.zenrenex.net;

import android.util.Base64;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A HttpRequest object wraps around a HttpCmd and is used
 * to extend the workflow to a full HTTP operation.
 * <p>
 * The interface is simplified so that users do not have to worry about headers such as Location, Retry-After,
 * and mapping the different status codes.
 * 
 * @param <F>
 *            the type of the serialised input arguments
 * @param <O>
 *            the type of the parsed form of the serialised output of this request. May
 *            be a parsable stream; but may also be a more advanced form such as a JSONArray or similar
 */
public abstract class HttpRequest<F extends FlexibleEncapsulator<String, F, ?>, O> {
  private static final String TAG = HttpRequest.class.getName();

  /**
   * Command that holds the arguments and produces the request; it is cleared and refilled each
   * time getCommand runs.
   */
  protected HttpCmd<F, ?, ?> mOp;
  protected String mUrl;
  /**
   * Extra headers as name/value pairs, applied in insertion order when the request is built; only
   * headers added before the first getRequest call reach the cached request.
   */
  protected List<Ii<String, String>> mHeaders = new ArrayList<Ii<String, String>>();

  /**
   * Cached result of getCommand, filled on the first getRequest call and reused afterwards.
   */
  private HttpUriRequest command = null;
  /**
   * Set by onResponse; until then getResponseHeaders returns an empty array.
   */
  private HttpResponse mResponse = null;

  public HttpRequest(HttpCmd<F, ?, ?> op, String url) {
    mOp = op;
    mUrl = url;
  }

  /**
   * @return the valid HttpUriRequest to issue
   * 
   * @throws SerialiseException
   * @throws UnrecognisedHttpCmdException
   */
  public HttpUriRequest getCommand() throws SerialiseException, UnrecognisedHttpCmdException {
    // Clearing first drops arguments left from an earlier build, so the command holds only what
    // getArgs adds now.
    mOp.clear();
    getArgs(mOp, mOp.args());

    HttpUriRequest ret = mOp.setUrl(mUrl);

    // setHeader replaces an existing header of the same name, so when a name was added twice the
    // later value wins.
    for (Ii<String, String> header : mHeaders) {
      ret.setHeader(header.fst(), header.snd());
    }

    return ret;
  }

  public void sign(HttpUriRequest request, String type, byte[] sign) {
    // NO_WRAP keeps the Base64 text on one line, since a line break would split the header value;
    // e.g. type "Bearer" and bytes {1,2,3} give "Bearer AQID".
    request.setHeader("Authorization", type + " " + Base64.encodeToString(sign, Base64.NO_WRAP));
  }

  /**
   * For headers such as &quot;If-Modified-Since&quot;
   */
  public void setHeader(String header, String val) {
    mHeaders.add(new Ii<String, String>(header, val));
  }

  public Header[] getResponseHeaders(String header) {
    if (mResponse != null) {
      return mResponse.getHeaders(header);
    } else {
      return new Header[] {};
    }
  }

  protected long getSent() throws EncodeException {
    return mOp.argLen();
  }

  protected abstract O convert(InputStream response);

  /**
   * Translate implementation specific arguments into ones which conform with the REST specifications.
   */
  public abstract F getArgs(HttpCmd<F, ?, ?> op, F args) throws SerialiseException;

  public HttpUriRequest getRequest() throws SerialiseException {
    try {
      // The request is built only once; later calls return the same object even if headers or
      // arguments changed since.
      if (command == null) {
        command = getCommand();
      }

      return command;
    } catch (UnrecognisedHttpCmdException e) {
      // Callers see only SerialiseException, so the unknown-command failure is wrapped in one.
      throw new SerialiseException(e);
    }
  }

  public void onResponse(ExceptionResponse<HttpResponse, IOException> response) throws SerialiseException {
    mResponse = response.getResponse();

    int status = mResponse.getStatusLine().getStatusCode();

    Log.i(TAG, "onResponse. status: " + status);

    HttpEntity entity = mResponse.getEntity();
    O ret = null;

    String err = null;
    InputStream content = null;

    // An IOException from reading or closing the body is stored on the response object instead of
    // being thrown, and then no status handler is called.
    try {
      if (entity != null) {
        try {
          content = entity.getContent();
          // Statuses 400 to 599 have their body read as plain text for the failure handlers, while
          // others are parsed with convert. So after an error ret stays null, after a success err
          // stays null, and with no entity both are null.
          if (isError(status)) {
            err = Rtu.convertStreamToString(content);
          } else {
            ret = convert(content);
          }
        } finally {
          // The stream is closed here whether or not reading it failed, so convert must be done
          // with the stream before it returns.
          if (content != null) {
            content.close();
          }
        }
      }

      switch (status) {
      case HttpStatus.SC_OK /* 200 */:
        onOK(ret);
        break;

      case HttpStatus.SC_CREATED: /* 201 */
        onCreated(ret);
        break;

      case HttpStatus.SC_NO_CONTENT: /* 204 */
        onNoContent();
        break;

      case HttpStatus.SC_PARTIAL_CONTENT: /* 206 */
        onPartialContent(ret);
        break;

      case HttpStatus.SC_SEE_OTHER: /* 303 */
        // Exactly one Location header is expected; with none or several the problem is logged and
        // the handler gets a null URL.
        Header[] loc = getResponseHeaders("Location");

        String url = null;

        if (loc.length != 1) {
          Log.e(TAG, "onResponse. number of locations!=1");
        } else {
          url = loc[0].getValue();
        }

        onSeeOther(url, ret);
        break;

      case HttpStatus.SC_BAD_REQUEST: /* 400 */
        onBadRequest(err);
        break;

      case HttpStatus.SC_UNAUTHORIZED: /* 401 */
        onUnauthorised(err);
        break;

      case HttpStatus.SC_NOT_FOUND: /* 404 */
        onNotFound(err);
        break;

      case HttpStatus.SC_METHOD_NOT_ALLOWED: /* 405 */
        onMethodNotAllowed(err);
        break;

      case HttpStatus.SC_CONFLICT: /* 409 */
        onConflict(err);
        break;

      case HttpStatus.SC_REQUEST_TOO_LONG: /* 413 */
        onRequestEntityTooLarge(err);
        break;

      case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE: /* 416 */
        onRangeNotSatisfiable(err);
        break;

      case HttpStatus.SC_INTERNAL_SERVER_ERROR: /* 500 */
        onInternalServerError(err);
        break;

      case HttpStatus.SC_NOT_IMPLEMENTED: /* 501 */
        onNotImplemented(err);
        break;

      // The delay defaults to 60 seconds when Retry-After is missing, repeated or not an integer;
      // e.g. "120" gives 120, while a date value fails parseInt and stays 60.
      case HttpStatus.SC_SERVICE_UNAVAILABLE: {/* 503 */
        Header[] retryAfter = getResponseHeaders("Retry-After");

        if (retryAfter.length != 1) {
          Log.e(TAG, "onResponse. number of rety-afters!=1");
          onServiceNotAvailable(60, err);
        } else {
          Log.i(TAG, "retryAfter: " + retryAfter[0].getValue());
          int seconds = 60;
          try {
            seconds = Integer.parseInt(retryAfter[0].getValue());
          } catch (NumberFormatException e) {
            Log.e(TAG, "onResponse. retry-after not in seconds");
          }
          onServiceNotAvailable(seconds, err);
        }

        break;
      }

      // Any status without a case, including codes such as 202 or 302, ends in onFailure; for
      // those err is null and any parsed body is discarded.
      default:
        onFailure(status, err);
        break;
      }
    } catch (IOException e) {
      response.setException(e);
    }
  }

  /**
   * The default handlers for 200, 201 and 206 pass the parsed body straight to onSuccess.
   */
  public void onOK(O response) throws SerialiseException {
    onSuccess(response);
  }

  public void onCreated(O response) throws SerialiseException {
    onSuccess(response);
  }

  /**
   * No body is expected for 204, so onSuccess receives null.
   */
  public void onNoContent() throws SerialiseException {
    Log.v(TAG, "Status 204 not handled.");

    onSuccess(null);
  }

  public void onPartialContent(O response) throws SerialiseException {
    onSuccess(response);
  }

  public void onMovedPermanently(String uri, O response) throws SerialiseException {
    Log.e(TAG, "Status 301 not handled. Redirect to " + uri);

    onSuccess(response);
  }

  /**
   * By default the redirect target, which may be null, is ignored and the parsed body is treated
   * as a success.
   */
  public void onSeeOther(String uri, O response) throws SerialiseException {
    Log.e(TAG, "Status 303 not handled. Redirect to " + uri);

    onSuccess(response);
  }

  /**
   * Each default error handler logs, then forwards its own status code and the body text, which
   * may be null, to onFailure.
   */
  public void onBadRequest(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 400 not handled.");

    onFailure(HttpStatus.SC_BAD_REQUEST, engLong);
  }

  public void onUnauthorised(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 401 not handled.");

    onFailure(HttpStatus.SC_UNAUTHORIZED, engLong);
  }

  public void onForbidden(String msg) throws SerialiseException {
    Log.e(TAG, "Status 403 not handled.");

    onFailure(HttpStatus.SC_FORBIDDEN, msg);
  }

  public void onNotFound(String msg) throws SerialiseException {
    Log.e(TAG, "Status 404 not handled.");

    onFailure(HttpStatus.SC_NOT_FOUND, msg);
  }

  public void onMethodNotAllowed(String msg) throws SerialiseException {
    Log.e(TAG, "Status 405 not handled.");

    onFailure(HttpStatus.SC_METHOD_NOT_ALLOWED, msg);
  }

  public void onConflict(String msg) throws SerialiseException {
    Log.e(TAG, "Status 409 not handled.");

    onFailure(HttpStatus.SC_CONFLICT, msg);
  }

  public void onGone(String msg) throws SerialiseException {
    Log.e(TAG, "Status 410 not handled.");

    onFailure(HttpStatus.SC_GONE, msg);
  }

  public void onRequestEntityTooLarge(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 413 not handled.");

    onFailure(HttpStatus.SC_REQUEST_TOO_LONG, engLong);
  }

  public void onRangeNotSatisfiable(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 416 not handled.");

    onFailure(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE, engLong);
  }

  public void onInternalServerError(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 500 not handled.");

    onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, engLong);
  }

  public void onNotImplemented(String engLong) throws SerialiseException {
    Log.e(TAG, "Status 501 not handled.");

    onFailure(HttpStatus.SC_NOT_IMPLEMENTED, engLong);
  }

  /**
   * The base version passes only the body text on; an override can use retryAfter, which is in
   * seconds.
   */
  public void onServiceNotAvailable(int retryAfter, String engLong) throws SerialiseException {
    Log.e(TAG, "Status 503 not handled.");

    onFailure(HttpStatus.SC_SERVICE_UNAVAILABLE, engLong);
  }

  /**
   * The response from the server was the specified error. The subclass implementation should notify
   * the user of this failure in their own way.
   */
  public void onFailure(int statusCode, String engLong) throws SerialiseException {
    // Every default error handler ends here, so overriding this one method covers all error codes
    // that a subclass does not handle separately.
    Log.e(TAG, "onFailure. " + statusCode + " : " + engLong);
  }

  /**
   * Treats every 4xx and 5xx code as an error; e.g. 404 and 599 qualify, 399 and 600 do not.
   */
  private boolean isError(int code) {
    return 400 <= code && code < 600;
  }

  /**
   * The response from the server was the specified output.
   */
  public abstract void onSuccess(O response) throws SerialiseException;
}
