/*
 * Supplies an offset as a pair of integers through getOffSet.
 */
package com.zenrenex.ui;

import com.zenrenex.util.Ii;

public interface OffsetReporter {
  public Ii<Integer, Integer> getOffSet();
}
