/*
 * A brush preview kept square with a radius of at least 24, drawn over a halo: a blurred black
 * shadow offset downward, a border circle at the same offset, and a lighter circle on the centre,
 * before the base BrushView draws its own content.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.view.View;

import com.zenrenex.util.Ii;

public class BigBrushView extends BrushView {

    private static final String TAG = BrushView.class.getName();

    private static final int EXTRA_PADDING = 8;
    private static final MaskFilter BLUR = new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL);

	private Paint mBgPaint = new Paint();
    private int mHoloCol;
    private int mHoloBorder;

    @Override
    protected Ii<Integer, Integer> calcNewDims(int current, int desired) {
        int dim = Math.min(current, desired);
        return new Ii<>(dim, dim);
    }

    public BigBrushView(Context context) {
		super(context);
		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setStrokeJoin(Paint.Join.ROUND);
		mBgPaint.setStrokeCap(Paint.Cap.ROUND);
        mBgPaint.setMaskFilter(BLUR);

        mHoloCol = getResources().getColor(R.color.hololight);
        mHoloBorder = getResources().getColor(R.color.holoborder);
	}

    @Override
    protected void onMeasure(int wms, int hms) {
        int minW = getSuggestedMinimumWidth();
        int minH = getSuggestedMinimumHeight();
        int minDim = Math.min(View.MeasureSpec.getSize(wms), View.MeasureSpec.getSize(hms));
        setMeasuredDimension(Math.max(minDim, minW), Math.max(minDim, minH));
    }

    @Override
    protected float radius() {
        return Math.max(super.radius(), 24);
    }

    @Override
	protected int getInitialPadding() {
		return super.getInitialPadding() + EXTRA_PADDING;
	}

    @Override
    protected void drawMine(Canvas canvas) {
        // Halo circles are 2 larger than the brush radius; the blur is set for the shadow and
        // removed before the two solid circles, which would otherwise blur as well.
        float r = radius() + 2;
        mBgPaint.setColor(Color.BLACK);
        mBgPaint.setMaskFilter(BLUR);
        canvas.drawCircle(mCx, mCy + 2, r, mBgPaint);
        mBgPaint.setMaskFilter(null);
        mBgPaint.setColor(mHoloBorder);
        canvas.drawCircle(mCx, mCy + 2, r, mBgPaint);
        mBgPaint.setColor(mHoloCol);
        canvas.drawCircle(mCx, mCy, r, mBgPaint);

		super.drawMine(canvas);
	}
}
