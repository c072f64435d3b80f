/*
 * Callback that receives the new Availability value on each publish change.
 */
package com.zenrenex.tiles;

public interface OnPublishChangeListener {
    void onPublishChange(Availability newVal);
}
