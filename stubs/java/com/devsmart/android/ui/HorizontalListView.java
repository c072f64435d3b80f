// Stand-in for the outside library class com.devsmart.android.ui.HorizontalListView, which no
// registry serves: a horizontally scrolling row of an adapter's views.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows every view of its adapter side by side in a horizontal scroller. The item views handle
 * their own clicks. Each change of the adapter's data rebuilds the row, handing each item's old
 * view back to the adapter to be reused.
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout mRow;
	private ListAdapter mAdapter = null;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refill();
		}

		@Override
		public void onInvalidated() {
			mRow.removeAllViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mRow.removeAllViews();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			refill();
		}
	}

	private void refill() {
		final int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final View old = mRow.getChildAt(i);
			final View view = mAdapter.getView(i, old, mRow);
			if (view != old) {
				if (old != null) {
					mRow.removeViewAt(i);
				}
				// A view the adapter already placed elsewhere must leave its old parent first.
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				mRow.addView(view, i, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}
		while (mRow.getChildCount() > count) {
			mRow.removeViewAt(count);
		}
	}
}
