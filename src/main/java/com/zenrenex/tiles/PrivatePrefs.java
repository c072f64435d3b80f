/*
 * Preferences store named by NAME whose string reads and writes log the key but not the value. The
 * Ii pairs supply the key and a null default. The pair-taking methods forward to the string-keyed
 * ones, so both paths log.
 */
package com.zenrenex.tiles;

import android.content.Context;

import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;

public class PrivatePrefs extends Prefs {
	private static final String TAG = PrivatePrefs.class.getName();
	private static final String NAME = "private";
	public static final Ii<String, String> PRIVATE_KEY = new Ii<String, String>("private_key", null);
	public static final Ii<String, String> UNREGISTERED_PRIVATE_KEY = new Ii<String, String>("unregistered_private_key", null);

	public PrivatePrefs(Context context) {
		super(context, NAME);
	}

	@Override
	public String getString(Ii<String, String> kv) {
		return getString(kv.fst(), kv.snd());
	}
	
	@Override
	public String getString(String key, String def) {
		String ret = super.getString(key, def);
		// values are private keys, so only the key is logged
		Log.i(TAG, "getString. key: " + key + ">end");
		return ret;
	}

	@Override
	public Prefs setString(Ii<String, String> kv, String val) {
		// The pair's default is ignored when writing.
		return setString(kv.fst(), val);
	}
	
	@Override
	public Prefs setString(String key, String val) {
		Log.i(TAG, "saving " + key + ">end");
		return super.setString(key, val);
	}
}
