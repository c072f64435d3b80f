/*
 * Colour-swatch button whose child views come from the inflated layout rather than from its
 * constructors. After inflation, finishInit must be called to record the palette position, attach
 * a ComplexButtonHelper and find the indicator view; before that, setSel, setDrawable and setRes
 * would use null fields. Selection compares a chosen position with this button's own, and enabling
 * or disabling switches the elevation and background of the colour image.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenrenex.ui.ComplexButtonHelper;
import com.zenrenex.util.Rtu;

public class LocalColButton extends RelativeLayout {

    private static final int ELEVATION = 2;

    private static final ColorDrawable TRANSPARENT = new ColorDrawable(Color.TRANSPARENT);
    private PaintImageView mIndicator;
    private ComplexButtonHelper helper;
    private Context mCtx;
    private int mPos;
    private Drawable mBg;
    private ImageView mColBut;
    private Rect mColPadding;

    public LocalColButton(Context ctx, AttributeSet attrs) {
        // Uses the complexButtonStyle theme attribute as the default style.
        this(ctx, attrs, R.attr.complexButtonStyle);
    }

    public LocalColButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        this.mCtx = ctx;
    }

    public LocalColButton(Activity ctx, View clickSup, int complexButtonStyle) {
        this(ctx, null);
    }

    public void finishInit(View clickSup, int complexButtonStyle, int pos) {
        this.mPos = pos;
        this.helper = new ComplexButtonHelper(mCtx, clickSup, this, complexButtonStyle);
        mIndicator = (PaintImageView) this.findViewById(R.id.indicator);
    }

    public int getPosition() {
        return mPos;
    }

    /**
     * The button is selected only when sel equals its own position, so calling this on every
     * button with the same index leaves at most one selected when positions are distinct.
     */
    public void updateSel(int sel) {
        setSel(sel == getPosition());
    }

    public void setSel(boolean isSel) {
        mIndicator.setSel(isSel);
    }

    public void setDrawable(Drawable d) {
        setImageDrawable(R.id.col, d);
    }

    public void setRes(int matRes) {
        setImageResource(R.id.col, matRes);
    }

    private void setImageDrawable(int window, Drawable dr) {
        helper.setImageDrawable(window, dr);
    }

    private void setImageResource(int window, int res) {
        helper.setImageResource(window, res);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Child views are looked up on the first call, and the original background and padding are
        // captured then, so enabling can restore them after a disable has replaced the background.
        if(mColBut == null) {
            mColBut = (ImageView)this.findViewById(R.id.col);
            mBg = mColBut.getBackground();
            mColPadding = new Rect(mColBut.getPaddingLeft(), mColBut.getPaddingTop(), mColBut.getPaddingRight(), mColBut.getPaddingBottom());
        }

        if(enabled) {
            // Elevation exists only from API 21. While enabled, the image sits at 2 dp and the
            // indicator at 3 dp, which keeps the indicator drawn above it. While disabled, the
            // image drops to 0 and the indicator to 1 dp.
            if (Build.VERSION.SDK_INT >= 21) {
                mColBut.setElevation(Rtu.dp2Pixels(mCtx, ELEVATION));
                mIndicator.setElevation(Rtu.dp2Pixels(mCtx, ELEVATION + 1));
            }
            mColBut.setBackgroundDrawable(mBg);
            mColBut.setPadding(mColPadding.left, mColPadding.top, mColPadding.right, mColPadding.bottom);

        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                mColBut.setElevation(0);
                mIndicator.setElevation(Rtu.dp2Pixels(mCtx, ELEVATION -1));
            }
            // Only the background is cleared here; the padding stays as it was.
            mColBut.setBackgroundDrawable(TRANSPARENT);
        }
    }
}
