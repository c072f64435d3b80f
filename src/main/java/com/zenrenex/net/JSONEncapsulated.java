/*
 * Gives key-based, typed read access to a JSONObject and separates three cases. A missing key
 * throws MissingInParseException, a key holding JSON null yields null, and any other value is
 * converted by the matching org.json getter. Nested arrays and objects come back wrapped in
 * JSONArrayEncapsulated or in this class, and compose returns the backing object itself.
 */
package com.zenrenex.net;

import android.util.Base64;

import com.zenrenex.serialise.Aggregate;
import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.EncapsulatedFactory;
import com.zenrenex.serialise.FullAggregate;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.util.Rtu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an encapsulated to us but is actually backed by a JSONObject
 */
public class JSONEncapsulated implements FullEncapsulated<String, Integer, JSONObject> {
  private static final String TAG = JSONEncapsulated.class.getName();

  /**
   * Lets generic code wrap a JSONObject without naming this class.
   */
  public static final EncapsulatedFactory<String, Integer, JSONObject> FACTORY = new EncapsulatedFactory<String, Integer, JSONObject>() {

    @Override
    public Encapsulated<String, Integer> encapsulated(JSONObject obj) {
      return new JSONEncapsulated(obj);
    }

  };

  private JSONObject mObj;

  public JSONEncapsulated(JSONObject obj) {
    mObj = obj;
  }

  @Override
  public String toString() {
    return mObj.toString();
  }

  @Override
  public Integer getInt(String key) throws MissingInParseException {
    try {
      // This check comes before isNull, so an absent key fails while an explicit null yields null;
      // e.g. {"a":null} gives null for "a" and throws for "b".
      if (!mObj.has(key)) {
        throw new MissingInParseException(key + " not found in json obj");
      }
      if (mObj.isNull(key)) {
        return null;
      } else {
        // A value that cannot be converted, such as a non-numeric string, throws JSONException,
        // which is reported as a missing value.
        return mObj.getInt(key);
      }
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public Long getLong(String key) throws MissingInParseException {
    try {
      if (!mObj.has(key)) {
        throw new MissingInParseException(key + " not found in json obj");
      }
      if (mObj.isNull(key)) {
        return null;
      } else {
        return mObj.getLong(key);
      }
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public String getString(String key) throws MissingInParseException {
    try {
      if (!mObj.has(key)) {
        throw new MissingInParseException(key + " not found in json obj");
      }
      if (mObj.isNull(key)) {
        return null;
      } else {
        return mObj.getString(key);
      }
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public byte[] getBlob(String key) throws MissingInParseException {
    if (!mObj.has(key)) {
      throw new MissingInParseException(key + " not found in json obj");
    }

    if (mObj.isNull(key)) {
      return null;
    } else {
      // The value is read as text and decoded with standard Base64; text that is not valid Base64
      // makes the decoder throw IllegalArgumentException, which is not wrapped.
      return Base64.decode(getString(key), Base64.DEFAULT);
    }
  }

  @Override
  public String toString(String key) throws MissingInParseException {
    return Rtu.safeToString(get(key));
  }

  @Override
  public JSONObject compose() {
    // This is the backing object itself, so changes made through it are seen by this wrapper.
    return mObj;
  }

  @Override
  public boolean has(String key) {
    // Also true for keys holding JSON null, which the getters return as null.
    return mObj.has(key);
  }

  @Override
  public Object get(String key) throws MissingInParseException {
    try {
      if (!mObj.has(key)) {
        throw new MissingInParseException(key + " not found in json obj");
      }
      if (mObj.isNull(key)) {
        return null;
      } else {
        return mObj.get(key);
      }
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public Aggregate<Integer, Encapsulated<String, Integer>> getAggregate(String key) throws MissingInParseException {
    try {
      // Returns the plain view of a new array wrapper; an absent key, a null or a non-array value
      // all fail as missing.
      return new JSONArrayEncapsulated(mObj.getJSONArray(key)).mAggEnc;
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public Encapsulated<String, Integer> getEnc(String key) throws MissingInParseException {
    return getFullEnc(key);
  }

  @Override
  public FullAggregate<Integer, FullEncapsulated<String, Integer, JSONObject>, JSONObject> getFullAggregate(String key)
      throws MissingInParseException {
    try {
      return new JSONArrayEncapsulated(mObj.getJSONArray(key));
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }

  @Override
  public FullEncapsulated<String, Integer, JSONObject> getFullEnc(String key) throws MissingInParseException {
    try {
      // There is no null check here, so a key holding JSON null fails as missing, like an absent
      // key or a non-object value.
      return new JSONEncapsulated(mObj.getJSONObject(key));
    } catch (JSONException e) {
      throw new MissingInParseException(e);
    }
  }
}
