/*
 * Collects arguments as name/value pairs and joins them into a UTF-8, URL-encoded query string;
 * e.g. put("a", 1) then put("b", "x y") composes to a=1&b=x+y.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.UnencodableException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stores the requested parameters in a BasicNameValuePair array suitable to be submitted in the url for
 * a get request
 */
public class NameValueWrapper implements FlexibleEncapsulator<String, NameValueWrapper, String> {

  private List<NameValuePair> args = new ArrayList<NameValuePair>();

  public <E> NameValueWrapper put(String key, E val) {
    // String.valueOf turns null into the text "null"; repeated keys are kept as separate pairs in
    // insertion order.
    args.add(new BasicNameValuePair(key, String.valueOf(val)));

    return this;
  }

  public String compose() {
    return URLEncodedUtils.format(args, "utf-8");
  }

  public <E, L extends List<E>> NameValueWrapper putList(String key, L list) throws EncodeException {
    // Always fails, so list arguments need another encapsulator, such as JSONWrapper, which stores
    // them as a JSON array.
    throw new UnencodableException("Unable to encode collections");
  }

  public void clear() {
    args.clear();
  }

  @Override
  public String toString() {
    return "get";
  }
}
