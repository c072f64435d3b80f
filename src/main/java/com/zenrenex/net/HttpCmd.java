/*
 * Builds Apache HTTP requests for five verbs from named arguments, with each verb being one shared
 * static instance. Arguments go in through put and putList, which forward to the wrapper.
 * signable, setUrl and argLen then call setComposed, which composes the wrapper once and caches
 * the result in mComposed. HEAD, GET and DELETE compose to a String appended to the URL as a
 * query, while POST and PUT compose to a StringEntity sent as the body. The cache is reset only by
 * clear, so callers need to call clear before building a new set of arguments on the same
 * instance.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.EncapsulatorFactory;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class HttpCmd<
	Chainer extends FlexibleEncapsulator<String, Chainer, C>,
	C,
	A
> implements FlexibleEncapsulator<String, Chainer, C>, EncapsulatorFactory<String, String, A> {
	private static final String TAG = HttpCmd.class.getName();

	/**
	 * HEAD, GET and DELETE use a NameValueWrapper whose composed form is a String, so their
	 * arguments travel in the query string.
	 */
	public static final HttpCmd<NameValueWrapper, String, JSONObject> HEAD = new HttpCmd<NameValueWrapper, String, JSONObject>(new NameValueWrapper()) {
			@Override
			public ArgEncapsulator<String, String, JSONObject> encapsulator(PrimEncapsulated<String> pEncapsulated) {
				return new JSONEncapsulator<String>(pEncapsulated, new JSONObject());
			}
			@Override
			public byte[] signable() throws EncodeException {
				setComposed();
				return mComposed.val().getBytes(StandardCharsets.UTF_8);
			}
			@Override
			public HttpUriRequest setUrl(String pUrl) throws EncodeException {
				setComposed();
				// With a composed String q, the request URL is pUrl, then a question mark, then q;
				// an empty q still leaves the trailing question mark.
				return new HttpHead(pUrl + "?" + mComposed.val());
			}
			@Override
			public long argLen() throws EncodeException {
				setComposed();
				// argLen counts the UTF-16 chars of the String, whereas signable returns its UTF-8
				// bytes.
				return mComposed.val().length();
			}
			@Override
			public String toString() {
				return "head";
			}
	};
	public static final HttpCmd<NameValueWrapper, String, JSONObject> GET = new HttpCmd<NameValueWrapper, String, JSONObject>(new NameValueWrapper()) {
			@Override
			public ArgEncapsulator<String, String, JSONObject> encapsulator(PrimEncapsulated<String> pEncapsulated) {
				return new JSONEncapsulator<String>(pEncapsulated, new JSONObject());
			}
			@Override
			public byte[] signable() throws EncodeException {
				setComposed();
				return mComposed.val().getBytes(StandardCharsets.UTF_8);
			}
			@Override
			public HttpUriRequest setUrl(String pUrl) throws EncodeException {
				setComposed();
				return new HttpGet(pUrl + "?" + mComposed.val());
			}
			@Override
			public long argLen() throws EncodeException {
				setComposed();
				return mComposed.val().length();
			}
			@Override
			public String toString() {
				return "get";
			}
	};
	/**
	 * POST and PUT use a JSONWrapper that composes to a StringEntity, which is sent as the request
	 * body.
	 */
	public static final HttpCmd<JSONWrapper, StringEntity, JSONObject> POST = new HttpCmd<JSONWrapper, StringEntity, JSONObject>(new JSONWrapper()) {
			@Override
			public ArgEncapsulator<String, String, JSONObject> encapsulator(PrimEncapsulated<String> pEncapsulated) {
				return new JSONEncapsulator<String>(pEncapsulated, new JSONObject());
			}
			@Override
			public byte[] signable() throws EncodeException {
				setComposed();
				try {
					// The entity's declared content length sizes the byte buffer, so an unknown
					// (negative) length is rejected before reading. An IOException raised while
					// reading becomes an EncodeException.
					long contentLength = mComposed.val().getContentLength();
					if (contentLength < 0) {
						throw new EncodeException("Unknown entity content length");
					} else {
						InputStream in = mComposed.val().getContent();
						byte[] buf = new byte[(int) contentLength];
						in.read(buf);
						return buf;
					}
				} catch (IOException e) {
					throw new EncodeException(e);
				}
			}
			@Override
			public HttpUriRequest setUrl(String pUrl) throws EncodeException {
				HttpPost r = new HttpPost(pUrl);
				// setComposed must run before the entity is taken, since mComposed holds no value
				// until then.
				setComposed();
				r.setEntity(mComposed.val());
				return r;
			}
			@Override
			public long argLen() throws EncodeException {
				setComposed();
				return mComposed.val().getContentLength();
			}
			@Override
			public String toString() {
				return "post";
			}
	};
	public static final HttpCmd<JSONWrapper, StringEntity, JSONObject> PUT = new HttpCmd<JSONWrapper, StringEntity, JSONObject>(new JSONWrapper()) {
			@Override
			public ArgEncapsulator<String, String, JSONObject> encapsulator(PrimEncapsulated<String> pEncapsulated) {
				return new JSONEncapsulator<String>(pEncapsulated, new JSONObject());
			}
			@Override
			public byte[] signable() throws EncodeException {
				setComposed();
				try {
					long contentLength = mComposed.val().getContentLength();
					if (contentLength < 0) {
						throw new EncodeException("Unknown entity content length");
					} else {
						InputStream in = mComposed.val().getContent();
						byte[] buf = new byte[(int) contentLength];
						in.read(buf);
						return buf;
					}
				} catch (IOException e) {
					throw new EncodeException(e);
				}
			}
			@Override
			public HttpUriRequest setUrl(String pUrl) throws EncodeException {
				HttpPut r = new HttpPut(pUrl);
				setComposed();
				r.setEntity(mComposed.val());
				return r;
			}
			@Override
			public long argLen() throws EncodeException {
				// Unlike the other verbs, this composes the arguments afresh rather than reading
				// the cached mComposed.
				return args().compose().getContentLength();
			}
			@Override
			public String toString() {
				return "put";
			}
	};
	public static final HttpCmd<NameValueWrapper, String, JSONObject> DELETE = new HttpCmd<NameValueWrapper, String, JSONObject>(new NameValueWrapper()) {
			@Override
			public ArgEncapsulator<String, String, JSONObject> encapsulator(PrimEncapsulated<String> pEncapsulated) {
				return new JSONEncapsulator<String>(pEncapsulated, new JSONObject());
			}
			@Override
			public byte[] signable() throws EncodeException {
				setComposed();
				byte[] bytes = mComposed.val().getBytes(StandardCharsets.UTF_8);
				// Logs the signed bytes as a list of decimal values.
				Log.i(TAG, "signable. bytes: " + Arrays.toString(bytes));
				return bytes;
			}
			@Override
			public HttpUriRequest setUrl(String pUrl) throws EncodeException {
				setComposed();
				return new HttpDelete(pUrl + "?" + mComposed.val());
			}
			@Override
			public long argLen() throws EncodeException {
				setComposed();
				return mComposed.val().length();
			}
			@Override
			public String toString() {
				return "delete";
			}
	};
	/**
	 * Shared by every use of the verb, since each verb is a single static object.
	 */
	protected Chainer wrapper;

	public abstract byte[] signable() throws EncodeException;
	public abstract HttpUriRequest setUrl(String pUrl) throws EncodeException;
	public abstract long argLen() throws EncodeException;
	/**
	 * Empty until setComposed runs; later put or putList calls do not change it until clear
	 * empties it again.
	 */
	protected Option<C> mComposed = new Option<>();

	private HttpCmd(Chainer pWrapper) {
		wrapper = pWrapper;
	}

	/**
	 * Composes only on the first call, so signable, setUrl and argLen for one request all see the
	 * same value.
	 */
	protected void setComposed() throws EncodeException {
		if (!mComposed.hasVal()) {
			mComposed = new Option<>(args().compose());
		}
	}

	public Chainer args() {
		return wrapper;
	}

	@Override
	public void clear() {
		// Both the cache and the wrapper's arguments are reset, so the next request starts empty.
		mComposed = new Option<>();
		wrapper.clear();
	}

	@Override
	public C compose() throws EncodeException {
		// Composes directly from the wrapper each time and bypasses the mComposed cache.
		return wrapper.compose();
	}

	@Override
	public <T> Chainer put(String pName, T mContent) throws EncodeException {
		// Arguments are forwarded to the wrapper, and the wrapper is returned for chaining.
		return wrapper.put(pName, mContent);
	}

	@Override
	public <E, L extends List<E>> Chainer putList(String pName, L pList) throws EncodeException {
		return wrapper.putList(pName, pList);
	}
}
