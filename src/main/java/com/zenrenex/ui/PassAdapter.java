/*
 * Callback that is handed an Adapter of type A through run.
 */
package com.zenrenex.ui;

import android.widget.Adapter;

public interface PassAdapter<A extends Adapter> {
  void run(A a);
}
