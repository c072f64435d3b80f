/*
 * A ThumbFragment that lists tiles whose PUB_ID is null. Tapping a tile opens EditorActivity by
 * tile id, and removal is handed to the host activity through OnDeleteListener. While resumed, it
 * listens for the local TILE_ADDED_TO_TOP broadcast and scrolls the thumbnail view back to the
 * top.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zenrenex.tiles.tables.TilesThumbsJoin;
import com.zenrenex.util.Ii;

import org.jdeferred.Promise;

public class WipFragment extends ThumbFragment {
	private static final String TAG = WipFragment.class.getName();

	public static final String TILE_ADDED_TO_TOP = TAG + ".tile_added_to_top";

	private String mInstallId;
	/** Receiver for scroll to top */
	private BroadcastReceiver mOnScrollToTop = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			mThumbs.scrollTo(0, 0);
		}
	};

	/**
	 * Sets an empty Bundle so that getArguments returns a Bundle rather than null.
	 */
	public static WipFragment newInstance() {
		WipFragment ret = new WipFragment();
		ret.setArguments(new Bundle());

		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void view(final String tileId, final String pubId) {
		final Activity a = getActivity();

		// pubId is unused. The activity, not this fragment, starts the editor, so the result
		// reaches the activity's onActivityResult with request code MainActivity.EDITOR.
		Intent intent = new Intent(a, EditorActivity.class);
		intent.putExtra(EditorActivity.TILE_ID, tileId);
		a.startActivityForResult(intent, MainActivity.EDITOR);
	}

	/** {@inheritDoc} */
	@Override
	public Ii<String, String[]> selection(final String instId) {
		String s = TilesThumbsJoin.T.PUB_ID + " IS NULL";
		String[] args = { };

		// With no install id the selection becomes 0, which is false for every row, so nothing is
		// listed.
		if (instId == null) {
			s = "0";
		}
		// Kept for remove, which uses this value and ignores its own pubId argument.
		mInstallId = instId;

		return new Ii<>(s, args);
	}

	/** {@inheritDoc} */
	@Override
	public Promise<Boolean, Void, Void> remove(String picId, String tileId,
			String pubId, String title) {
		// mAct must implement OnDeleteListener or the cast throws ClassCastException; the returned
		// promise comes straight from that listener.
		return ((OnDeleteListener)mAct).onDelete(mInstallId, picId, tileId);
	}

	/** {@inheritDoc} */
	@Override
	public int itemLayoutId() { return R.layout.wip_item; }

	/** {@inheritDoc} */
	@Override
	public int thumbViewId() { return R.id.wip_thumb; }

	/** {@inheritDoc} */
	@Override
	public int titleViewId() { return R.id.wip_title; }

	/** {@inheritDoc} */
	@Override
	public int removeButtonId() { return R.id.wip_del; }

	/** {@inheritDoc} */
	@Override
	protected void setupStatus(final View rootView, final String tileId) { }

	/** {@inheritDoc} */
	@Override
	protected void statusCheck() { }

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		// Paired with the registration in onResume, so scroll-to-top broadcasts sent while paused
		// are not received.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mOnScrollToTop);
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter f = new IntentFilter(TILE_ADDED_TO_TOP);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mOnScrollToTop,
				f);
	}

	public interface OnDeleteListener {
		Promise<Boolean, Void, Void> onDelete(String installId, String picId, String tileId);
	}
}
