package com.zenrenex.net;

import com.zenrenex.serialise.EncodeException;

import org.json.JSONArray;

/**
 * Serialises an aggregate into a flat JSONArray
 */
public class JSONAggregate2Array<E> extends AbstractJSONAggregateComposable<E, JSONArray> {

  /**
   * Returns the backing array itself rather than a copy.
   */
  @Override
  public JSONArray compose() throws EncodeException {
    return mArray;
  }

}
