/*
 * Checked exception with no members beyond those it inherits from Exception.
 */
package com.zenrenex.tiles.sync;

public class AsyncOpsUnsupportedException extends Exception {
}
