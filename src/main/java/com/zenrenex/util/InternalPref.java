/*
 * Holds a typed preference value in memory for the UI, backed by Prefs storage, and keeps
 * instances sharing a key in step through local broadcasts on an action equal to the key. The
 * constructor takes the value from a saved Bundle when it has the key; otherwise it posts a
 * storage load to WorkService, whose returned Runnable sets curVal and broadcasts it. Changes made
 * through setAsyncBg or setSyncUI update curVal and broadcast it, and the receiver reads the value
 * back from the extras and notifies the listener. The gen factories supply the storage and
 * Bundle/Intent conversions per type. onDestroy must be called to unregister the receiver.
 */
package com.zenrenex.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.threading.Task;
import com.zenrenex.threading.WorkService;

public abstract class InternalPref<T> {
	private static final String BTAG = "com.zenrenex.InternalPref";
	protected String key;
	protected T curVal;
	protected T def;
	private Activity ctx;
	protected Prefs prefs;
	private PrefListener<T> listener = null;
	/**
	 * Also receives this instance's own broadcasts from refreshUI, so curVal is set a second time
	 * from the extras, and this is the only place the listener is told of a change.
	 */
	private BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent pI) {
			String action = null;
			if (pI != null) {
				action = pI.getAction();
			}
			if (Rtu.safeEq(action, key)) {
				curVal = getFromBundle(pI.getExtras());
				if (listener != null) {
					listener.onChange(curVal);
				}
			}
		}
	};
	public static interface PrefListener<T> {
		public void onChange(T pNewVal);
	}
	/**
	 * Pairs a key with its default so both can be declared once and passed to a gen factory.
	 */
	public static class PrefBase<A> {
		private Ii<String, A> pref;
		public PrefBase(String pKey, A pDef) {
			pref = new Ii<String, A>(pKey, pDef);
		}
		public String key() {
			return pref.fst();
		}
		public A def() {
			return pref.snd();
		}
	}
	protected InternalPref(Activity pActivity, String pKey, T pDef, Bundle pSource) {
		key = pKey;
		def = pDef;

		ctx = pActivity;
		prefs = new Prefs(ctx);

		IntentFilter f = new IntentFilter();
		f.addAction(key);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(localReceiver, f);

		// Without a saved value, curVal stays null until the background load completes, and
		// meanwhile getUI returns the default.
		if ((pSource != null) && pSource.containsKey(key)) {
			curVal = getFromBundle(pSource);
		} else {
			loadUI();
		}
	}

	public InternalPref<T> setListener(PrefListener<T> pListener) {
		listener = pListener;
		return this;
	}
	protected abstract T loadValBg();
	protected abstract void saveValBg(T pVal);
	protected abstract void putToBundle(Bundle pBund);
	protected abstract T getFromBundle(Bundle pBund);
	protected abstract void putToIntent(Intent pIntent);

	public void onDestroy() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(localReceiver);
	}

	public T getUI() {
		return getUI(true);
	}
	/**
	 * With useDefault false, a null curVal is returned as is, so callers can tell an unloaded
	 * value from the default.
	 */
	public T getUI(boolean useDefault) {
		if (useDefault && curVal == null) {
			return def;
		} else {
			return curVal;
		}
	}

	/**
	 * Writes to storage in the calling thread first. Only then does it set curVal and broadcast on
	 * the Activity's UI thread.
	 */
	public void setAsyncBg(final T pNewVal) {
		saveValBg(pNewVal);
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				curVal = pNewVal;
				refreshUI();
			}
		});
	}
	/**
	 * The reverse order to setAsyncBg: the in-memory value and the broadcast change at once, and
	 * the storage write is posted to WorkService.
	 */
	public void setSyncUI(final T pNewVal) {
		curVal = pNewVal;
		refreshUI();
		WorkService.post(new Task() {
			@Override
			public Runnable work() {
				saveValBg(pNewVal);
				return null;
			}
		});
	}

	private void loadUI() {
		WorkService.post(new Task() {
			@Override
			public Runnable work() {
				final T v = loadValBg();
				return new Runnable() {
					@Override
					public void run() {
						curVal = v;
						refreshUI();
					}
				};
			}
		});
	}

	/**
	 * The action is the key itself, so every receiver registered for this key, this one included,
	 * gets the value from the extras.
	 */
	private void refreshUI() {
		Intent pI = new Intent(key);
		putToIntent(pI);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(pI);
	}

	public static InternalPref<String> genStringInst(PrefBase<String> pPref, Activity pActivity, Bundle pSource) {
		return new InternalPref<String>(pActivity, pPref.key(), pPref.def(), pSource) {
			@Override
			protected String loadValBg() {
				return prefs.getString(key, def);
			}
			@Override
			protected void saveValBg(String pVal) {
				prefs.setString(key, pVal);
			}
			@Override
			protected String getFromBundle(Bundle pBund) {
				return pBund.getString(key);
			}
			@Override
			public void putToBundle(Bundle pBun) {
				try {
					pBun.putString(key, curVal);
				} catch (NullPointerException e) {
					Log.e(BTAG, e, "putToBundle string failed. pBun: " + pBun + " key: " + key + " val: " + curVal);
				}
			}
			@Override
			public void putToIntent(Intent pIntent) {
				pIntent.putExtra(key, curVal);
			}
		};
	}
	public static InternalPref<Boolean> genBooleanInst(PrefBase<Boolean> pPref, Activity pActivity, Bundle pSource) {
		return new InternalPref<Boolean>(pActivity, pPref.key(), pPref.def(), pSource) {
			@Override
			protected Boolean loadValBg() {
				return prefs.getBoolean(key, def);
			}
			@Override
			protected void saveValBg(Boolean pVal) {
				prefs.setBoolean(key, pVal);
			}
			@Override
			protected Boolean getFromBundle(Bundle pBund) {
				// getBoolean yields false for a missing key, so a bundle without it gives FALSE
				// rather than null.
				return pBund.getBoolean(key);
			}
			@Override
			public void putToBundle(Bundle pBun) {
				// putBoolean takes a primitive, so a null curVal fails on unboxing; that
				// NullPointerException is logged instead of thrown.
				try {
					pBun.putBoolean(key, curVal);
				} catch (NullPointerException e) {
					Log.e(BTAG, e, "putToBundle failed. pBun: " + pBun + " key: " + key + " val: " + curVal);
				}
			}
			@Override
			public void putToIntent(Intent pIntent) {
				pIntent.putExtra(key, curVal);
			}
		};
	}
	public static InternalPref<Long> genLongInst(PrefBase<Long> pPref, Activity pActivity, Bundle pSource) {
		return new InternalPref<Long>(pActivity, pPref.key(), pPref.def(), pSource) {
			@Override
			protected Long loadValBg() {
				return prefs.getLong(key, def);
			}
			@Override
			protected void saveValBg(Long pVal) {
				prefs.setLong(key, pVal);
			}
			@Override
			protected Long getFromBundle(Bundle pBund) {
				// getLong yields 0 for a missing key rather than null.
				return pBund.getLong(key);
			}
			@Override
			public void putToBundle(Bundle pBun) {
				try {
					// A null curVal fails on unboxing to the primitive long, and the exception is
					// logged.
					pBun.putLong(key, curVal);
				} catch (NullPointerException e) {
					Log.e(BTAG, e, "putToBundle long failed. pBun: " + pBun + " key: " + key + " val: " + curVal);
				}
			}
			@Override
			public void putToIntent(Intent pIntent) {
				pIntent.putExtra(key, curVal);
			}
		};
	}
	/**
	 * Writes each given preference into one bundle, for example saved state that a later
	 * constructor reads back.
	 */
	public static void putToBundle(Bundle pBun, InternalPref<?>... pPrefs) {
		for (InternalPref<?> pref : pPrefs) {
			pref.putToBundle(pBun);
		}
	}
	public static void onDestroy(InternalPref<?>...pPrefs) {
		for (InternalPref<?> pref : pPrefs) {
			pref.onDestroy();
		}
	}
}
