/*
 * A single-method callback with no arguments or result.
 */
package com.zenrenex.tiles;

public interface Emitter {
  public abstract void emit();
}
