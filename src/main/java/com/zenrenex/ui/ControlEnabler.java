/*
 * An Enabler that also exposes the set of views it controls.
 */
package com.zenrenex.ui;

import android.view.View;

import java.util.Set;

public interface ControlEnabler extends Enabler {

	Set<View> getControls();

}
