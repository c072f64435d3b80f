/*
 * Builds one action row from XML attributes. When the emblem attribute is set, a faded 32-pixel
 * copy of that drawable becomes the first child. The showBrush flag decides whether setBrushView
 * later inserts a caller's view at child index 1. mAdded records that insertion, so setBrushView
 * adds at most once until removeBrush takes the view out again.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

/**
 * Layout for one action row, with an optional emblem image (the emblem
 * attribute) and an optional brush view (the showBrush attribute).
 */    
public class ActionLayout extends LinearLayout{

	private static final String TAG = ActionLayout.class.getName();
	private static final int EMBLEM_DIM = 32;
	private static final int ALPHA = 127;
    /**
     * Set only from XML; stays false unless the showBrush attribute is given, in which case
     * setBrushView does nothing.
     */
    private boolean mShowBrush = false;
    /**
     * True while a brush view sits at child index 1; it stops setBrushView inserting twice and
     * tells removeBrush there is something to remove.
     */
    private boolean mAdded = false;
	
	public ActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.ActionLayout);
		// getIndexCount covers only attributes actually present in the XML, so a row without an
		// emblem gets no image and keeps mShowBrush false.
		int num_attrs = a.getIndexCount();
		for (int i = 0; i < num_attrs; ++i) {
            int attr = a.getIndex(i);

            switch(attr) {
            case R.styleable.ActionLayout_emblem:
                // The launcher icon is the fallback when the attribute is not a resource
                // reference.
                int emblem_id = a.getResourceId(attr, R.drawable.ic_launcher);
	            addView(getImage(context,emblem_id),0);
                break;
                
            case R.styleable.ActionLayout_showBrush:
                mShowBrush = a.getBoolean(attr,mShowBrush);
                break;
            }
		}
		// The TypedArray must go back to its pool once every attribute has been read; it must not
		// be used after this.
		a.recycle();
		
		LayoutParams layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Raw pixels, not density-scaled, like the other sizes in this class.
		setMinimumHeight(180);
		setLayoutParams(layout_params);
		setClipToPadding(false);
    }

	private ImageView getImage(Context context, int emblem_id) {
		ImageView image_view = new ImageView(context);

		Bitmap image1 = Rtu.getBitmapFromDrawable(context, emblem_id);
		// Scales to EMBLEM_DIM square whatever the source size, so a 96x48 drawable becomes 32x32
		// and its aspect ratio is lost.
		Bitmap image1_resize = Bitmap.createScaledBitmap(image1,EMBLEM_DIM,EMBLEM_DIM,true);
		Drawable image1_drawable = new BitmapDrawable(getResources(), image1_resize);
		
		// 127 on the 0 to 255 scale, about half opacity.
		image_view.setAlpha(ALPHA);
		image_view.setImageDrawable(image1_drawable);
		// Shifts the emblem 8 pixels right and takes 2 pixels off its right padding.
		image_view.setPadding(image_view.getPaddingLeft() + 8, 
                image_view.getPaddingTop(), 
                image_view.getPaddingRight() - 2, 
                image_view.getPaddingBottom());
		return image_view;
	}
	
	private static LayoutParams getLayout() {
		LayoutParams layout_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout_params.gravity = Gravity.TOP;
        return layout_params;
	}

    public void setBrushView(View brush_view) {
        if (mShowBrush && !mAdded) {
            // 64 pixels wide; the WRAP_CONTENT height given here is overridden by the fixed 120
            // pixels set just below.
            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(64, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout_params.setMargins(4, 4, 4, 4);
            layout_params.height = 120;
            layout_params.gravity = Gravity.CENTER_VERTICAL;
            brush_view.setLayoutParams(layout_params);
            // Index 1 puts the brush right after the emblem that the constructor inserted at index
            // 0.
            addView(brush_view, 1);
            requestLayout();
            mAdded = true;
        }
    }

    public void removeBrush() {
        if (mAdded) {
            if (getChildCount() > 0) {
                // Removes whatever is at index 1, which is where setBrushView placed the brush;
                // the flag is cleared only when a removal actually happens.
                removeViewAt(1);
                mAdded = false;
            } else {
                Log.e(TAG, "removeBrush. no children");
            }
        }
    }
}
