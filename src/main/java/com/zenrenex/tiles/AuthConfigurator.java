/*
 * Contract for the authentication setup: its preferences, an encodable state name and a
 * status-text setter.
 */
package com.zenrenex.tiles;

import android.app.Activity;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Referrer;

public interface AuthConfigurator extends Referrer<Activity> {
	Prefs prefs();
	String stateName() throws EncodeException;
	void setStatus(String s);
}
