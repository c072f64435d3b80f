/*
 * An Enabler with an action; callers pass doIt a Runnable of follow-up GUI changes.
 */
package com.zenrenex.ui;

public interface Confirmer extends Enabler {

	void doIt(Runnable changesGUI);
}
