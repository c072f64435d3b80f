package com.zenrenex.net;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.UnencodableException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the requested parameters in a json serialisation suitable to be submitted with the http
 * entity
 */
public class JSONWrapper implements FlexibleEncapsulator<String, JSONWrapper, StringEntity> {
  private JSONObject args = new JSONObject();

  /**
   * The whole JSON object is sent as one UTF-8 form field named data: {"a":1} becomes
   * data=%7B%22a%22%3A1%7D.
   */
  @Override
  public StringEntity compose() throws EncodeException {
    List<NameValuePair> wrapper = new ArrayList<NameValuePair>();

    wrapper.add(new BasicNameValuePair("data", args.toString()));

    try {
      UrlEncodedFormEntity ret = new UrlEncodedFormEntity(wrapper, HTTP.UTF_8);

      ret.setContentType("application/x-www-form-urlencoded; charset=" + HTTP.UTF_8);

      return ret;
    } catch (UnsupportedEncodingException e) {
      throw new EncodeException(e);
    }
  }

  /**
   * Stores a list of parameters as a json array
   * 
   * @param key
   *          the key
   * @param list
   *          the list of args
   * @return the same object
   */
  public <E, L extends List<E>> JSONWrapper putList(String key, L list) throws EncodeException {
    return put(key, new JSONArray(list));
  }

  /**
   * Putting an existing key replaces its value; org.json rejects a null key or a NaN or infinite
   * number, which surfaces as UnencodableException.
   */
  @Override
  public <T> JSONWrapper put(String key, T val) throws EncodeException {
    try {
      args.put(key, val);

      return this;
    } catch (JSONException e) {
      throw new UnencodableException(e);
    }
  }

  public void clear() {
    args = new JSONObject();
  }
}
