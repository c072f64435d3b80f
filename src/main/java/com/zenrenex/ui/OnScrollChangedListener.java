/*
 * Callback for offset changes and for changes in which items are visible.
 */
package com.zenrenex.ui;

import com.zenrenex.util.Ii;

public interface OnScrollChangedListener {
  void onScrollChanged(Ii<Integer, Integer> offset);

  void onViewableChanged(int firstIdx, int totalItemCount, int visibleItemCount, int anch);
}
