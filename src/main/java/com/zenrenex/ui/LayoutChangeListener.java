package com.zenrenex.ui;

import android.view.View;

/**
 * Told when a view has been laid out; the platform's layout change callback.
 */
public interface LayoutChangeListener extends View.OnLayoutChangeListener {
}
