/*
 * Copies named values from a PrimEncapsulated source into a JSONObject under wire names. put only
 * records which value to read and how to encode it. The copy happens when mod is called on the
 * returned Modifier with the output key, and compose then returns the filled object, the same one
 * passed to the constructor.
 */
package com.zenrenex.net;

import android.util.Base64;

import com.zenrenex.serialise.AbstractArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the requested parameters in a JSONObject that can be retrieved and combined with other
 * json objects to form an aggregate
 */
public class JSONEncapsulator<Iname> extends AbstractArgEncapsulator<Iname, String, JSONObject> implements ArgEncapsulator<Iname, String, JSONObject> {
  private static final String TAG = JSONEncapsulator.class.getName();

  private JSONObject mVals;

  public JSONEncapsulator(PrimEncapsulated<Iname> prim, JSONObject vals) {
    super(prim);

    mVals = vals;
  }

  @Override
  public Modifier<String, SerialiseException> put(final Iname name, final Type type) {
    // Reads the value by name through the inherited getters and writes it under legName; a null
    // becomes JSONObject.NULL, so the key is still present.
    return new Modifier<String, SerialiseException>() {

      public void mod(String legName) throws SerialiseException {
        try {
          switch (type) {
          case LONG:
            Long longVal = getLong(name);

            mVals.put(legName, longVal == null ? JSONObject.NULL : longVal);
            break;

          case STRING:
            String strVal = getString(name);

            mVals.put(legName, strVal == null ? JSONObject.NULL : strVal);
            break;

          case BLOB:
            byte[] blobVal = getBlob(name);

            if (blobVal == null) {
              mVals.put(legName, JSONObject.NULL);
            } else {
              // Encoded with the same DEFAULT flags that JSONEncapsulated.getBlob decodes with.
              mVals.put(legName, Base64.encodeToString(blobVal, Base64.DEFAULT));
            }

            break;

          // Types without a case are logged and skipped, leaving the key absent.
          default:
            Log.e("com.zenrenex.DbTable", "put. Unrecognised type: " + type);
            break;
          }
        } catch (JSONException e) {
          // JSON write failures are only logged, so mod does not report them to the caller.
          Log.e(TAG, e);
        }
      }
    };
  }

  @Override
  public JSONObject compose() throws EncodeException {
    return mVals;
  }

}
