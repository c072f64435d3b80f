/*
 * Immutable description of a sync conflict: one of four kinds, plus a payload whose shape depends
 * on the kind. The factory methods build each kind, saveToIntent writes it into a Bundle under
 * MainActivity's keys, and loadFromIntent rebuilds it from an Intent's extras. Reading returns an
 * empty Option whenever the type is unknown or a required extra is missing, so callers must check
 * hasVal before use. The quiet kind carries nothing, the not-resolvable kind carries a message,
 * and the interactive and alerted kinds carry a message, a table and a row uuid.
 */
package com.zenrenex.tiles.sync;

import android.content.Intent;
import android.os.Bundle;

import com.zenrenex.tiles.MainActivity;
import com.zenrenex.tiles.tables.AbstractCheckOutableTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

public class Conflict {
	
	private static final String TAG = Conflict.class.getName();
	
	/**
	 * toString yields the lowercase name stored in bundles, and loadFromIntent finds the constant
	 * by comparing against it, so renaming a value stops saved bundles from loading.
	 */
	public static enum ConflictType {
		NOT_RESOLVABLE("not_resolvable"), RESOLVABLE_QUIETLY("resolvable_quietly"), 
		RESOLVABLE_INTERACTIVELY("resolvable_interactively"), RESOLVABLE_ALERTED("resolvable_alerted");
		private final String mName;
		private ConflictType(String pName) {
			this.mName = pName;
		}
		public String toString() {
			return mName;
		}
	}
	
	private final ConflictType mType;
	/**
	 * The outer Option is empty only for RESOLVABLE_QUIETLY; otherwise fst is the message and snd
	 * holds the (table, uuid) pair only for the interactive and alerted kinds.
	 */
	private final Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>> mMsgTableUuid;
	
	private Conflict( ConflictType pType, 
			Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>> pMsgTableUuid ) {
		this.mType = pType;
		this.mMsgTableUuid = pMsgTableUuid;
	}
	
	public ConflictType type() {
		return mType;
	}
	
	public Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>> msgTableUuid() {
		return mMsgTableUuid;
	}
	
	public void saveToIntent(Bundle pBundle) {
		pBundle.putString(MainActivity.CONFLICT_TYPE_KEY, mType.toString());
		// The cases have no breaks, so the interactive and alerted kinds also write the error
		// message, and the quiet kind writes only the type key. Each val() call relies on the
		// payload shape its factory gave that type.
		switch (mType) {
		case RESOLVABLE_INTERACTIVELY:
		case RESOLVABLE_ALERTED:
			pBundle.putString(MainActivity.CONFLICT_TAB_KEY, mMsgTableUuid.val().snd().val().fst().getName());
			pBundle.putString(MainActivity.CONFLICT_UUID_KEY, mMsgTableUuid.val().snd().val().snd());
		case NOT_RESOLVABLE:
			pBundle.putString(MainActivity.ERROR_KEY, mMsgTableUuid.val().fst());
		default:
		}
	}
	
	/**
	 * Checks only for the type key, not for the extras a given type also needs.
	 */
	public static boolean hasConflict(Bundle pBundle) {
		return pBundle.containsKey(MainActivity.CONFLICT_TYPE_KEY);
	}
	
	public static Option<Conflict> loadFromIntent(Intent pIntent) {
		if (pIntent.hasExtra(MainActivity.CONFLICT_TYPE_KEY)) {
			final Bundle extras = pIntent.getExtras();
			final String typeName = extras.getString(MainActivity.CONFLICT_TYPE_KEY);
			ConflictType cft = null;
			// Linear search by stored name; a null or unknown name matches nothing, leaving cft
			// null, which is logged as an illegal value.
			for (final ConflictType cf : ConflictType.values()) {
				if (Rtu.safeEq(typeName, cf.toString())) {
					cft = cf;
					break;
				}
			}
			if (cft != null) {
				switch (cft) {
				case RESOLVABLE_QUIETLY:
					return new Option<>(resolvableQuietly());
				case RESOLVABLE_ALERTED:
				case RESOLVABLE_INTERACTIVELY:
					// All three extras are required. The table name is resolved through
					// Provider.name2Table, and an unresolved name is logged and yields an empty
					// result.
					if (pIntent.hasExtra(MainActivity.ERROR_KEY) &&
							pIntent.hasExtra(MainActivity.CONFLICT_TAB_KEY) &&
							pIntent.hasExtra(MainActivity.CONFLICT_UUID_KEY)) {
						final String tab = extras.getString(MainActivity.CONFLICT_TAB_KEY);
						final Option<?> table = Provider.name2Table(tab);
						if (table.hasVal()) {
							final String uuid = extras.getString(MainActivity.CONFLICT_UUID_KEY);
							final String msg = extras.getString(MainActivity.ERROR_KEY);
							if (cft == ConflictType.RESOLVABLE_ALERTED) {
								return new Option<>(resolvableAlerted(msg, (AbstractCheckOutableTable) table.val(), uuid));
							} else {
								return new Option<>(resolvableInteractively(msg, (AbstractCheckOutableTable) table.val(), uuid));
							}
						} else {
							Log.e(TAG, "illegal value for " + MainActivity.CONFLICT_TAB_KEY + " in bundle: " + tab);
						}
					} else {
						// Each missing key is logged separately so that several absent extras show
						// up together.
						if (!pIntent.hasExtra(MainActivity.ERROR_KEY)) {
							Log.e(TAG, "bundle is missing value for " + MainActivity.ERROR_KEY);
						}
						if (!pIntent.hasExtra(MainActivity.CONFLICT_TAB_KEY)) {
							Log.e(TAG, "bundle is missing value for " + MainActivity.CONFLICT_TAB_KEY);
						}
						if (!pIntent.hasExtra(MainActivity.CONFLICT_UUID_KEY)) {
							Log.e(TAG, "bundle is missing value for " + MainActivity.CONFLICT_UUID_KEY);
						} else {
							Log.e(TAG, "bundle is missing something but I don't know what");
						};
					};
					break;
				case NOT_RESOLVABLE:
					if (pIntent.hasExtra(MainActivity.ERROR_KEY)) {
						final String msg = extras.getString(MainActivity.ERROR_KEY);
						return new Option<>(notResolvable(msg));
					} else {
						Log.e(TAG, "bundle is missing value for " + MainActivity.ERROR_KEY + " when instantiating Conflict");
					}
					break;
				default:
				}
			} else {
				Log.e(TAG, "illegal value for " + MainActivity.CONFLICT_TYPE_KEY + " in bundle: " + typeName);
			}
		}
		// An empty Option is returned when the type key is absent or unknown, or when the extras
		// that type requires are missing.
		return new Option<>();
	}
	
	public static Conflict notResolvable(String pMsg) {
		// The message is wrapped with an empty table/uuid Option, which matches the NOT_RESOLVABLE
		// branch of saveToIntent.
		return new Conflict(ConflictType.NOT_RESOLVABLE, new Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>>(
			new Ii<>(pMsg, new Option<Ii<AbstractCheckOutableTable, String>>())));
	}
	
	public static Conflict resolvableQuietly() {
		// An empty payload; saveToIntent writes only the type for this kind.
		return new Conflict(ConflictType.RESOLVABLE_QUIETLY, new Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>>());
	}
	
	public static Conflict resolvableInteractively(String pMsg, AbstractCheckOutableTable pTable, String pUUID) {
		return new Conflict(ConflictType.RESOLVABLE_INTERACTIVELY, new Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>>(
			new Ii<>(pMsg, new Option<Ii<AbstractCheckOutableTable, String>>(new Ii<>(pTable, pUUID)))));
	}
	
	public static Conflict resolvableAlerted(String pMsg, AbstractCheckOutableTable pTable, String pUUID) {
		return new Conflict(ConflictType.RESOLVABLE_ALERTED, new Option<Ii<String, Option<Ii<AbstractCheckOutableTable, String>>>>(
			new Ii<>(pMsg, new Option<Ii<AbstractCheckOutableTable, String>>(new Ii<>(pTable, pUUID)))));
	}
	
	
}
