/*
 * Represents one stroke point. It keeps the position and control point as fixed-point ints with 8
 * fractional bits, and opacity and brush size can be packed into a single int. Float constructors
 * convert caller coordinates on entry, while int constructors take values already in fixed-point
 * and packed form. The set methods return this when nothing changes, otherwise a new Stroke
 * rebuilt through the packed forms.
 */
package com.zenrenex.tiles;

import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

public class Stroke implements ImmutableStroke {
	public static final String TAG = Stroke.class.getName();

//	coordinates are stored as fixed point values with FIXED_BIT_SHIFT fractional bits
	private static final int FIXED_BIT_SHIFT = 8;
	/**
	 * 256, so 1.5f is stored as 384 and 384 reads back as 1.5.
	 */
	private static final int FLOAT_FACTOR = 1 << FIXED_BIT_SHIFT;

//	(shift, mask) pairs for packing values into a single int
	private static final Ii<Integer, Integer> X_CTRL_SHIFT_SIZE = new Ii<Integer, Integer>(16, 0xffff);
	private static final Ii<Integer, Integer> Y_CTRL_SHIFT_SIZE = new Ii<Integer, Integer>(0, 0xffff);
	/**
	 * Opacity sits in bits 16 to 23 and brush size in the low 16 bits of the OB value.
	 */
	private static final Ii<Integer, Integer> OPACITY_SHIFT_SIZE = new Ii<Integer, Integer>(16, 0xff);
	private static final Ii<Integer, Integer> BRUSH_SHIFT_SIZE = new Ii<Integer, Integer>(0, 0xffff);


	/**
	 * Masks before shifting, so comp(0x12345, X_CTRL_SHIFT_SIZE) keeps 0x2345 and gives
	 * 0x23450000.
	 */
	private static int comp(int v, Ii<Integer, Integer> shiftSize) {
		return (v & shiftSize.snd()) << shiftSize.fst();
	}
	
	/**
	 * The mask after the arithmetic shift removes sign-extended bits: 0xFFFF0000 >> 16 is
	 * 0xFFFFFFFF, which the mask cuts to 0xFFFF.
	 */
	private static int decomp(int v, Ii<Integer, Integer> shiftSize) {
		return (v >> shiftSize.fst()) & shiftSize.snd();
	}
		
	/**
	 * Static, so every Stroke shares these values for change logging.
	 */
	private static int LAST_OPACITY = 0;
	private static int LAST_SIZE = 0;
	
	/**
	 * Logs only when size or opacity differs from the previous value seen by any stroke.
	 */
	private static void changeCheck(int size, int opacity) {
		if (LAST_SIZE != size) {
			Log.i(TAG, "changeCheck. last size: " + LAST_SIZE + " size: " + size);
			LAST_SIZE = size;
		}
		
		if (LAST_OPACITY != opacity) {
			Log.i(TAG, "changeCheck. last opacity: " + LAST_OPACITY + " opacity: " + opacity);
			LAST_OPACITY = opacity;
		}
	}

	private final int mOrd;
	private final int mX;
	private final int mY;
	private final int mScale;
	private final int mOpacity;
	private final int mBrushSize;
	
	private final Colour mCol;
	/**
	 * True when the stroke was built with a control point; getXYCtrls and isStartStroke depend on
	 * it.
	 */
	private final boolean mControls;

		
	private int mXCtrl;
	private int mYCtrl;
	
	/**
	 * Both flags are reported through getFlags and change only by building a new Stroke.
	 */
	private boolean mNop = false;
	private volatile boolean mEnd = false;

	
	private static float int2Float(int x) {
		return x / (float)FLOAT_FACTOR;
	}

	/**
	 * Rounds to the nearest 1/256, e.g. 0.3f becomes 76.8 and then 77.
	 */
	private static int float2Int(float x) {
		return Math.round(x * FLOAT_FACTOR);
	}
	
	/**
	 * Converts x and y to fixed point; callers that need a control point set it afterwards.
	 */
	private Stroke(int ord,
			float x, float y,
			int scale, int opacity, int brushSize,
			Colour col,
			boolean controls) {
		if (x == 0 && y == 0) {
			Log.e(TAG, "1. new stroke with zeroed x,y");
		}
		
		mOrd = ord;
		mX = float2Int(x);
		mY = float2Int(y);
	
		mScale = scale;
		mOpacity = opacity;
		mBrushSize = brushSize;

		mCol = col;
		changeCheck(brushSize, opacity);
	
		mControls = controls;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Stroke { ");
		builder.append("mOrd: ").append(mOrd).append(", ");
		builder.append("mX: ").append(Integer.toHexString(mX)).append(", ");
		builder.append("mY: ").append(Integer.toHexString(mY)).append(", ");
		builder.append("mCol: ").append(mCol).append(", ");
		builder.append("mControls: ").append(mControls).append(", ");
		builder.append("mXCtrl: ").append(Integer.toHexString(mXCtrl)).append(", ");
		builder.append("mYCtrl: ").append(Integer.toHexString(mYCtrl)).append(", ");
		builder.append("mNop: ").append(mNop).append(", ");
		builder.append("mScale: ").append(mScale).append(", ");
		builder.append("mOpacity: ").append(mOpacity).append(", ");
		builder.append("mBrushSize: ").append(mBrushSize).append(", ");
		builder.append("mEnd: ").append(mEnd);
		builder.append(" }");
		
		return builder.toString();
	}

//	ob holds opacity and brush size packed as by getOB
	private Stroke(int ord,
			int x, int y,
			int scale, int ob,
			Colour col,
			boolean controls) {
		if (x == 0 && y == 0) {
			Log.e(TAG, "1. new stroke with zeroed x,y");
		}
		
		mOrd = ord;
		mX = x;
		mY = y;
	
		if (col == null) {
			throw new NullPointerException("null colour for stroke " + ord);
		}
		
		mCol = col;
		
		mScale = scale;
		
		mOpacity = decomp(ob, OPACITY_SHIFT_SIZE);
		mBrushSize = decomp(ob, BRUSH_SHIFT_SIZE);

		mControls = controls;
	}
	

	
	/**
	 * For size 10 and scale 1, r1 is 5, r2 is about 1.15, and max(2, 3.85)*2 is 7.7, below the 20
	 * cap. For size 1 the floor gives 4, which the size*2 cap lowers to 2.
	 */
	public static float blurWidth(float size, float scale) {
		float r1 = (float)(size * 0.5); 
		float r2 = (float)(0.5 * Math.log(size));
		
		return scale * Math.min(Math.max(2,
				r1 > r2 ? r1 - r2 : 0)*2,
				size*2);
	}
	
	private Stroke(int ord,
			int x, int y,
			int scale, int ob,
			Colour col,
			boolean controls,
			int xyCtrls,
			boolean end,
			boolean nop) {
		this(ord, x, y, scale, ob, col, controls);
		
		// Undoes the bias of 32767 and adds the position back. With x 1000 and a packed field of
		// 32817, the result is 50 + 1000 = 1050.
		mXCtrl = decomp(xyCtrls, X_CTRL_SHIFT_SIZE) - (X_CTRL_SHIFT_SIZE.snd()>>1) + x;
		mYCtrl = decomp(xyCtrls, Y_CTRL_SHIFT_SIZE) - (Y_CTRL_SHIFT_SIZE.snd()>>1) + y;	
		
		mEnd = end;
		mNop = nop;
	}
	
	public Stroke(int ord,
			int x, int y,
			int scale, int ob,
			Colour col,
			int xyCtrls) {
		this(ord, x, y, scale, ob, col, true);
		
		mXCtrl = decomp(xyCtrls, X_CTRL_SHIFT_SIZE) - (X_CTRL_SHIFT_SIZE.snd()>>1) + x;
		mYCtrl = decomp(xyCtrls, Y_CTRL_SHIFT_SIZE) - (Y_CTRL_SHIFT_SIZE.snd()>>1) + y;	
	}
	
	public Stroke(int ord,
			int x, int y,
			int scale, int ob,
			Colour col) {
		this(ord, x, y, scale, ob, col, false);
	}
	
	public Stroke(int ord,
			float x, float y,
			int scale, int opacity, int brushSize,
			Colour col,
			float xCtrl, float yCtrl) {
		// Only this float path records a control point, marking the stroke as a mid or last
		// stroke.
		this(ord, x, y, scale, opacity, brushSize, col, true);
		
		mXCtrl = float2Int(xCtrl);
		mYCtrl = float2Int(yCtrl);
		
		changeCheck(mBrushSize, mOpacity);
	}
	
	public Stroke(int ord,
			float x, float y,
			int scale, int opacity, int brushSize,
			Colour col) {
		this(ord, x, y, scale, opacity, brushSize, col, false);
	}
	
	/**
	 * The copy goes through getXYCtrls, so control offsets keep their value only within -32767 to
	 * 32768 fixed-point units of the position.
	 */
	public Stroke setLast(boolean last) {
		if (last) {
			Log.i(TAG, "last stroke set. ord: " + mOrd);
		}
		
		if (last == mEnd)
			return this;
		
		return new Stroke(mOrd, mX, mY,
				mScale, getOB(), mCol,
				mControls,
				getXYCtrls(),
				last, mNop);
	}

	/**
	 * Opacity 255 with brush size 12 gives 0x00FF000C.
	 */
	public static int getOB(int opacity, int brushSize) {
		return comp(opacity, OPACITY_SHIFT_SIZE) | comp(brushSize, BRUSH_SHIFT_SIZE);
	}
	
	@Override
	public int getOB() {
		return getOB(mOpacity, mBrushSize);
	}
	
	@Override
	public int getOrd() {
		return mOrd;
	}

	@Override
	public boolean isStartStroke() {
		return !mControls;
	}
	
	@Override
	public boolean isLastStroke() {				
		return mEnd;
	}
	
	@Override
	public boolean isMidStroke() {				
		// A stroke with a control point that is not marked last counts as a middle segment.
		return !mEnd && mControls;
	}
	
	@Override
	public int getFlags() {
		return (isLastStroke() ? StrokesTable.END_STROKE_FLAG : 0x0) | 
			   (isNOP() ? StrokesTable.NOP_FLAG : 0x0);
	}

//	control points are packed as offsets from the stroke's position
	@Override
	public int getXYCtrls() {
		return comp(mXCtrl + (X_CTRL_SHIFT_SIZE.snd()>>1) - mX, X_CTRL_SHIFT_SIZE) |
				comp(mYCtrl + (Y_CTRL_SHIFT_SIZE.snd()>>1) - mY, Y_CTRL_SHIFT_SIZE);
	}
	
	@Override
	public float getXCtrl() {
		return int2Float(mXCtrl);
	}
	
	@Override
	public int getXCtrlFixed() {
		return mXCtrl;
	}
	
	@Override
	public int getYCtrlFixed() {
		return mYCtrl;
	}
	
	@Override
	public float getYCtrl() {
		return int2Float(mYCtrl);
	}
	
	@Override
	public int getX() {
		return mX;
	}
	
	@Override
	public float getXF() {
		return int2Float(mX);
	}
	
	@Override
	public int getY() {
		return mY;
	}
	
	@Override
	public float getYF() {
		return int2Float(mY);
	}
	
	@Override
	public int getScale() {
		return mScale;
	}
	
	
	@Override
	public int getOpacity() {
		return mOpacity;
	}
	
	@Override
	public int getBrushSize() {
		return mBrushSize;
	}
	
	@Override
	public Colour getColour() {
		return mCol;
	}
	
	@Override
	public boolean isNOP() {
		return mNop;
	}
	
	/**
	 * Returns a copy only when the flag actually changes, like setLast and setOrd.
	 */
	public Stroke setNop(boolean nop) {
		if (nop == mNop)
			return this;
		
		return new Stroke(mOrd, mX, mY,
				mScale, getOB(), mCol,
				mControls, getXYCtrls(), mEnd, nop);
	}
	
	public Stroke setOrd(int ord) {
		if (ord == mOrd)
			return this;
		
		return new Stroke(ord, mX, mY,
				mScale, getOB(), mCol,
				mControls, getXYCtrls(), mEnd, mNop);
	}


}
