/*
 * Runs request and reply exchanges over LocalBroadcastManager on a base action. A responder
 * listens on the action plus ".toResponder", reads the handle extra from each request and
 * broadcasts its reply on the action plus ".toQueryer." plus the handle. A query takes a fresh
 * handle, registers a one-shot receiver for that reply action, then sends the request. Both
 * builders keep receivers registered until unReg is called.
 */
package com.zenrenex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LocalInteractor {
	private static final String TAG = LocalInteractor.class.getName();
	private static final String TO_RESPONDER = ".toResponder";
	private static final String TO_QUERYER = ".toQueryer";
	private static final char SEP = '.';
	private static final String HANDLE = TAG + ".handle";
	/**
	 * Marks a request with no handle extra; NEXT_HANDLE starts at 0, so real handles reach -1 only
	 * after the counter wraps.
	 */
	private static final int NO_HANDLE = -1;
	/**
	 * Shared by every query builder, so no two queries use the same reply action.
	 */
	private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(0);

	private String mAction;
	private Context mCtx;
	private LocalBroadcastManager mMgr;

	protected LocalInteractor(Context pCtx, String pAction) {
		mCtx = pCtx;
		mAction = pAction;
		mMgr = LocalBroadcastManager.getInstance(pCtx);
	}

	public interface Responder {
		public void respond(Intent pMsgPassed, Intent pGenRslt);
	}
	public interface Queryer {
		public BroadcastReceiver query(Intent pQueryerSupplyInfo);
	}

	public ResponseBuilder responseBuilder(Responder pResponder) {
		return new ResponseBuilder(pResponder);
	}

	public class ResponseBuilder {
		private BroadcastReceiver mRcv;

		public void unReg() {
			if (mRcv == null) {
				return;
			}
			mMgr.unregisterReceiver(mRcv);
		}

		public ResponseBuilder(final Responder pResponder) {
			IntentFilter f = new IntentFilter();
			f.addAction(mAction + TO_RESPONDER);
			mRcv = new BroadcastReceiver() {
				@Override
				public void onReceive(Context pCtx, Intent pI) {
					// Without a handle there is no reply action to answer on, so the request is
					// logged and dropped.
					int handle = pI.getIntExtra(HANDLE, NO_HANDLE);
					if (handle != NO_HANDLE) {
						// Gives the same string as getToQueryer; for example, base "x" with handle
						// 3 gives "x.toQueryer.3".
						Intent reply = new Intent(mAction + TO_QUERYER + SEP + handle);
						pResponder.respond(pI, reply);
						mMgr.sendBroadcast(reply);
					} else {
						Log.e(TAG, "onReceiver. Unable to respond as no mHandle in " + pI);
					}
				}
			};

			mMgr.registerReceiver(mRcv, f);
		}
	}
	public QueryBuilder queryBuilder() {
		return new QueryBuilder();
	}

	public class QueryBuilder {
		private Set<BroadcastReceiver> outstanding = new HashSet<BroadcastReceiver>();

		public void query(Queryer pQueryer) {
			Intent request = new Intent(mAction + TO_RESPONDER);
			// This is the same value used below, so it matches the action being
			// listened for.
			final int handle = NEXT_HANDLE.getAndIncrement();
			request.putExtra(HANDLE, handle);

			// The queryer may add extras to the request before it is sent, and it returns the
			// receiver that gets the reply.
			final BroadcastReceiver pReceiver = pQueryer.query(request);
			IntentFilter f = new IntentFilter();
			f.addAction(getToQueryer(handle));

			// Passes on the first reply only, then unregisters itself and leaves outstanding.
			BroadcastReceiver rcv = new BroadcastReceiver() { 
				@Override
				public void onReceive(Context pCtx, Intent pI) {
					pReceiver.onReceive(pCtx, pI);
					mMgr.unregisterReceiver(this);
					outstanding.remove(this);
				}
			};
			// Registration comes before the request is sent, so the reply action is already being
			// listened for.
			mMgr.registerReceiver(rcv, f);
			outstanding.add(rcv);

			mMgr.sendBroadcast(request);
		}
		/**
		 * Unregisters replies still awaited, but outstanding itself is not cleared here.
		 */
		public void unReg() {
			for (BroadcastReceiver r : outstanding) {
				mMgr.unregisterReceiver(r);
			}
		}
	}
	private String getToQueryer(int pHandle) {
		return new StringBuffer(mAction).append(TO_QUERYER).append(SEP).append(pHandle).toString();
	}
}
