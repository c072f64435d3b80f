package com.zenrenex.ui;

import android.view.View;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.util.State;

/**
 * A state of a screen, named, with the ids of the views it shows, hides, removes from the layout,
 * enables, disables, and makes clickable or not clickable.
 */
public abstract class ViewState extends State {
	private final String mName;
	private final boolean mPaused;
	private final int[] mVisible;
	private final int[] mInvisible;
	private final int[] mGone;
	private final int[] mEnabled;
	private final int[] mDisabled;
	private final int[] mClickable;
	private final int[] mNotClickable;

	public ViewState(String name, boolean paused,
			int[] visible, int[] invisible, int[] gone,
			int[] enabled, int[] disabled,
			int[] clickable, int[] notClickable) {
		mName = name;
		mPaused = paused;
		mVisible = visible;
		mInvisible = invisible;
		mGone = gone;
		mEnabled = enabled;
		mDisabled = disabled;
		mClickable = clickable;
		mNotClickable = notClickable;
	}

	/**
	 * The name given at construction, which is what is stored and looked up.
	 */
	@Override
	public String s() {
		return mName;
	}

	public int[] visible() {
		return mVisible;
	}

	public int[] invisible() {
		return mInvisible;
	}

	public int[] gone() {
		return mGone;
	}

	public int[] enabled() {
		return mEnabled;
	}

	public int[] disabled() {
		return mDisabled;
	}

	public int[] clickable() {
		return mClickable;
	}

	public int[] notClickable() {
		return mNotClickable;
	}

	/**
	 * Applies the visibility, enabled and clickable settings of the state to the holder's views.
	 * Ids the holder has no view for are skipped.
	 */
	public static void setupViews(ViewHolder holder, ViewState state) throws EncodeException {
		setVisibility(holder, state.visible(), View.VISIBLE);
		setVisibility(holder, state.invisible(), View.INVISIBLE);
		setVisibility(holder, state.gone(), View.GONE);
		for (int id : state.enabled()) {
			View v = holder.viewFind(id);
			if (v != null) v.setEnabled(true);
		}
		for (int id : state.disabled()) {
			View v = holder.viewFind(id);
			if (v != null) v.setEnabled(false);
		}
		for (int id : state.clickable()) {
			View v = holder.viewFind(id);
			if (v != null) v.setClickable(true);
		}
		for (int id : state.notClickable()) {
			View v = holder.viewFind(id);
			if (v != null) v.setClickable(false);
		}
	}

	private static void setVisibility(ViewHolder holder, int[] ids, int visibility) {
		for (int id : ids) {
			View v = holder.viewFind(id);
			if (v != null) v.setVisibility(visibility);
		}
	}
}
