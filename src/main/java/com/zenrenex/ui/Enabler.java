/*
 * An enabled flag with a getter and a setter, extended by Confirmer and ControlEnabler.
 */
package com.zenrenex.ui;

public interface Enabler {

	boolean isEnabled();
	void setEnabled(boolean setEnabled);

}
