package com.zenrenex.net;

import com.zenrenex.serialise.EncodeException;

/**
 * Serialises an aggregate into a flat JSON string
 */
public class JSONAggregate2String<E> extends AbstractJSONAggregateComposable<E, String> {

  /**
   * Serialises at call time; elements added afterwards are not included.
   */
  @Override
  public String compose() throws EncodeException {
    return mArray.toString();
  }

}
