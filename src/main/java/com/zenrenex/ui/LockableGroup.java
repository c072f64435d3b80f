/*
 * Group that accepts an Enabler through setWorkingHooks.
 */
package com.zenrenex.ui;

public interface LockableGroup {

  void setWorkingHooks(Enabler eng);

}
