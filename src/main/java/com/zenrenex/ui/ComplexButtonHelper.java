/*
 * Swaps a RelativeLayout holder for a supplied container that acts as one compound button. The
 * holder's children move into the container and lose click and focus, so only the container takes
 * them. The container takes the holder's layout params, its index in the parent and its id. The
 * setters look up children inside the container and skip ids that are missing or of the wrong view
 * type.
 */
package com.zenrenex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ComplexButtonHelper {

	private ViewGroup container;
	/**
	 * Static, so all instances share it, but it only buffers children during the constructor and
	 * is emptied at its end.
	 */
	private static List<View> components = new ArrayList<View>();
	
	public ComplexButtonHelper(Context context, View view, ViewGroup container, int container_holder_id){
		this.container = container;
		
		View container_holder = view.findViewById(container_holder_id);
		// A missing id also fails this test, so the constructor returns with the container neither
		// filled nor attached.
		if (!(container_holder instanceof RelativeLayout)){
			return;
		}
		RelativeLayout holder = (RelativeLayout) container_holder;
		
		// copy over layout params
		container.setLayoutParams(holder.getLayoutParams());
		
		// copy over views
		int childCount = holder.getChildCount();
		// Children are collected before removeAllViews because a view still attached to the holder
		// cannot be added to the container.
		for (int i = 0; i < childCount; i++){
			components.add(holder.getChildAt(i));
		}
		holder.removeAllViews();
		for (View component : components){
			this.container.addView(component);
			component.setClickable(false);
			component.setFocusable(false);
			component.setFocusableInTouchMode(false);
		}
		this.container.setClickable(true);
		this.container.setFocusable(true);
		this.container.setFocusableInTouchMode(false);
		
		ViewGroup parent = (ViewGroup) holder.getParent();
		// The index is read before removal so that the container takes the holder's exact slot.
		int index = parent.indexOfChild(holder);
		parent.removeView(holder);
		parent.addView(this.container, index);
		// The id is set after the swap, so findViewById with the old holder id now finds the
		// container.
		this.container.setId(container_holder_id);
		
		components.clear();
	}

	public void setText(int id, CharSequence text) {
		View view = container.findViewById(id);
		if (view == null || !(view instanceof TextView)){
			return;
		}
		((TextView) view).setText(text);

	}

	public void setImageDrawable(int id, Drawable drawable) {
		View view = container.findViewById(id);
		if (view == null || !(view instanceof ImageView)){
			return;
		}
		((ImageView) view).setImageDrawable(drawable);
	}
	
	public void setImageResource(int id, int resId) {
		View view = container.findViewById(id);
		if (view == null || !(view instanceof ImageView)){
			return;
		}
		((ImageView) view).setImageResource(resId);
	}

}
