/*
 * Gives index-based, typed read access to a JSONArray and turns every JSON lookup error into
 * MissingInParseException. Nested arrays and objects are returned wrapped in this class or in
 * JSONEncapsulated, so a parsed document can be walked without handling org.json types. The inner
 * mAggEnc view exposes the same array through the plainer Aggregate interface by delegating each
 * read back to the outer object. compose wraps the array into a JSON object under COMPOSE_KEY.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.Aggregate;
import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.FullAggregate;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an Aggregate to us but is actually backed by a JSONArray object
 */
public class JSONArrayEncapsulated implements FullAggregate<Integer, FullEncapsulated<String, Integer, JSONObject>, JSONObject> {
  private static final String TAG = JSONEncapsulated.class.getName();

  /**
   * Key under which compose stores the array, e.g. [1,2] becomes {"array":[1,2]}.
   */
  public static final String COMPOSE_KEY = "array";

  private JSONArray mObj;

  /**
   * View of this same array, not a copy, typed as an Aggregate of Encapsulated;
   * JSONEncapsulated.getAggregate hands this view out.
   */
  Aggregate<Integer, Encapsulated<String, Integer>> mAggEnc = new Aggregate<Integer, Encapsulated<String, Integer>>() {

    public boolean has(Integer id) {
      return JSONArrayEncapsulated.this.has(id);
    }

    public Integer getInt(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.getInt(key);
    }

    @Override
    public Long getLong(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.getLong(key);
    }

    @Override
    public String getString(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.getString(key);
    }

    @Override
    public Object get(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.get(key);
    }

    @Override
    public String toString(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.toString(key);
    }

    @Override
    public byte[] getBlob(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.getBlob(key);
    }

    // Builds a fresh wrapper for the nested array and returns its view, so nested levels stay in
    // the plain Aggregate form.
    public Aggregate<Integer, Encapsulated<String, Integer>> getAggregate(Integer key) throws MissingInParseException {
      try {
        return new JSONArrayEncapsulated(mObj.getJSONArray(key)).mAggEnc;
      } catch (JSONException e) {
        throw new MissingInParseException(e);
      }
    }

    public Encapsulated<String, Integer> getEnc(Integer key) throws MissingInParseException {
      return JSONArrayEncapsulated.this.getEnc(key);
    }

    public int size() {
      return JSONArrayEncapsulated.this.size();
    }
  };

  public JSONArrayEncapsulated(JSONArray obj) {
    mObj = obj;
  }

  @Override
  public Integer getInt(Integer key) throws MissingInParseException {
    try {
      // An index outside the array, or a value that cannot be read as an int, makes org.json throw
      // JSONException, which is reported here as a missing value.
      return mObj.getInt(key);
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public Long getLong(Integer key) throws MissingInParseException {
    try {
      return mObj.getLong(key);
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public String getString(Integer key) throws MissingInParseException {
    try {
      return mObj.getString(key);
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public byte[] getBlob(Integer key) {
    return null;
  }

  @Override
  public String toString(Integer key) throws MissingInParseException {
    try {
      // Rtu.safeToString turns the element into text; an index out of range still fails as a
      // missing value.
      return Rtu.safeToString(mObj.get(key));
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public JSONObject compose() {
    JSONObject ret = new JSONObject();

    try {
      // The array object itself is stored, not a copy, so later changes to it show in the composed
      // object.
      ret.put(COMPOSE_KEY, mObj);
    } catch (JSONException e) {
      // A failed put is only logged; the caller then receives an object without the array key.
      Log.e(TAG, e);
    }

    return ret;
  }

  @Override
  public boolean has(Integer key) {
    // Presence is a range check made with Rtu.safeCmp against the array length and against zero,
    // without reading the element.
    return Rtu.safeCmp(Integer.valueOf(mObj.length()), key) == 1 && Rtu.safeCmp(key, Integer.valueOf(0)) != -1;
  }

  @Override
  public Object get(Integer key) throws MissingInParseException {
    try {
      return mObj.get(key);
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public FullAggregate<Integer, FullEncapsulated<String, Integer, JSONObject>, JSONObject> getFullAggregate(Integer key)
      throws MissingInParseException {
    try {
      // Fails as missing when the element is absent or is not an array.
      return new JSONArrayEncapsulated(mObj.getJSONArray(key));
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public FullEncapsulated<String, Integer, JSONObject> getFullEnc(Integer key) throws MissingInParseException {
    try {
      // Fails as missing when the element is absent or is not a JSON object.
      return new JSONEncapsulated(mObj.getJSONObject(key));
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  /**
   * Returns the full wrapper itself, which also satisfies the plainer return type.
   */
  @Override
  public Aggregate<Integer, FullEncapsulated<String, Integer, JSONObject>> getAggregate(Integer key) throws MissingInParseException {
    return getFullAggregate(key);
  }

  @Override
  public FullEncapsulated<String, Integer, JSONObject> getEnc(Integer key) throws MissingInParseException {
    return getFullEnc(key);
  }

  @Override
  public int size() {
    return mObj.length();
  }

}
