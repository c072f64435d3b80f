/*
 * Wraps a named private SharedPreferences file ("state" unless another name is given) with typed
 * getters and chainable setters. Each setter opens its own editor and writes at once. Strings and
 * string-set members are stored after Rtu.base64EncodeFromString and read back through
 * Rtu.base64DecodeToString, and byte arrays are stored as NO_WRAP Base64 strings, so these values
 * must be read through this class. Overloads taking keyDef use keyDef.fst() as the key and
 * keyDef.snd() as the default.
 */
package com.zenrenex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class Prefs {

	private SharedPreferences mPrefs;
	private String TAG = Prefs.class.getName();
	private Context myContext = null;
	private String myName = "state";
	
	public Prefs(Context context) {
		myContext = context;
		mPrefs = context.getSharedPreferences(myName, Context.MODE_PRIVATE);
	}
	
	public Prefs(Context context, String name) {
		myContext = context;
		myName = name;
		mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Rebinds this object to another preferences file, so later reads and writes go there; it
	 * returns this for chaining.
	 */
	public Prefs setName(String name) {
		myName = name;
		mPrefs = myContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		return this;
	}
	
	private void commit(Editor editor) {
		// apply, available from API 9, writes to disk in the background without reporting failure;
		// commit blocks and returns a success flag, which is not used here.
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
	  
	public boolean getBoolean (String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}
	
	public boolean getBoolean (Ii<String, Boolean> keyDef) {
		return getBoolean(keyDef.fst(), keyDef.snd());
	}
	
	public Prefs remove(String key) {
		Editor editor = mPrefs.edit();
		editor.remove(key);
		commit(editor);
		return this;
	}
	
	public Prefs setBoolean (Ii<String, Boolean> keyDef, boolean val) {
		// Only the key is used; keyDef.snd() plays no part when writing.
		return setBoolean(keyDef.fst(), val);
	}

	public Prefs setBoolean (String key, boolean val) {
		Editor editor = mPrefs.edit();
		editor.putBoolean(key, val);
		commit(editor);
		return this;
	}
	
	public long getLong (Ii<String, Long> keyDef) {
		return getLong(keyDef.fst(), keyDef.snd());
	}
	
	public long getLong (String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}
	
	public Prefs setLong (Ii<String, Long> keyDef, long val) {
		return setLong(keyDef.fst(), val);
	}

	public Prefs setLong (String key, long val) {
		Editor editor = mPrefs.edit();
		editor.putLong(key, val);
		commit(editor);
		return this;
	}
	
	public int getInt (Ii<String, Integer> keyDef) {
		return getInt(keyDef.fst(), keyDef.snd());
	}
	
	public int getInt (String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public Prefs setInt (String key, int val) {
		Editor editor = mPrefs.edit();
		editor.putInt(key, val);
		commit(editor);
		return this;
	}
	
	public String getString (Ii<String, String> keyDef) {
		return getString(keyDef.fst(), keyDef.snd());
	}

	public String getString (String key, String defValue) {
		// The default is encoded before the lookup so that a stored value and the fallback go
		// through the same decode step; for example a missing key with default "abc" is encoded,
		// then decoded back to "abc".
		String encoded = Rtu.base64EncodeFromString(defValue);
		String decoded = Rtu.base64DecodeToString(mPrefs.getString(key, encoded));
		Log.i(TAG, "got preference " + key + ": " + decoded);
		return decoded;
	}
	
	public Prefs setString (Ii<String, String> keyDef, String val) {
		return setString(keyDef.fst(), val);
	}

	public Prefs setString (String key, String val) {
		String encoded = Rtu.base64EncodeFromString(val);
		Editor editor = mPrefs.edit();
		editor.putString(key, encoded);
		commit(editor);
		Log.i(TAG, "set preference " + key + ": " + val);
		return this;
	}

	public byte[] getBlob (Ii<String, byte[]> keyDef) {
		return getBlob(keyDef.fst(), keyDef.snd());
	}

	public byte[] getBlob (String key, byte[] defValue) {
		// As in getString, the default is encoded first so that the single decode below handles
		// both a stored value and a missing key.
		String enc = Base64.encodeToString(defValue, Base64.NO_WRAP);
		String rawRes = mPrefs.getString(key, enc);
		// Decoding with NO_WRAP matches the flag setBlob uses when encoding.
		return Base64.decode(rawRes.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public Prefs setBlob (String key, byte[] val) {
		String enc = Base64.encodeToString(val, Base64.NO_WRAP);
		Editor editor = mPrefs.edit();
		editor.putString(key, enc);
		commit(editor);
		return this;
	}
	
	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	/**
	 * Each member is encoded separately, so the stored set holds encoded strings; unlike the other
	 * setters this returns nothing.
	 */
	public void setStringSet(String key, Set<String> values) {
		Set<String> encoded = new HashSet<>();
		for (String val: values) {
			encoded.add(Rtu.base64EncodeFromString(val));
		}
		Editor editor = mPrefs.edit();
		editor.putStringSet(key, encoded);
		commit(editor);
	}

	public Set<String> getStringSet(String key, Set<String> def) {
		// The default is encoded member by member so that the decode loop below treats a missing
		// key like a stored set; def is iterated, so it must not be null.
		Set<String> encDef = new HashSet<>();
		for (String val: def) {
			encDef.add(Rtu.base64EncodeFromString(val));
		}
		// A new HashSet is returned, so callers may change it without affecting the set
		// SharedPreferences returned.
		Set<String> res = new HashSet<>();
		for (String val: mPrefs.getStringSet(key, encDef)) {
			res.add(Rtu.base64DecodeToString(val));
		}
		return res;
	}
}
