/*
 * Pairs a source of type B with a destination of type C.
 */
package com.zenrenex.tiles;

public interface DrawingSrcAndDst<B, C> {
  B src();
  C dst();
}
