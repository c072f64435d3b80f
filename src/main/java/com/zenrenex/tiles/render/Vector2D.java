/*
 * Two-dimensional float vector whose methods never change a vector after construction: mult, div,
 * add, sub and transpose each return a new instance. equals and hashCode agree, so vectors can be
 * used as hash keys.
 */
package com.zenrenex.tiles.render;

import com.zenrenex.util.Ii;

public class Vector2D {
	private float mX = 0;
	private float mY = 0;
	
	public Vector2D(float x, float y) { mX = x; mY = y; }
	public Vector2D(Vector2D v) { mX = v.mX; mY = v.mY; }
	public Vector2D(Ii<Integer,Integer> v) { mX = v.fst(); mY = v.snd(); }
	
	/**
	 * Zero is normalised before hashing because -0f == 0f makes equals treat the two as equal,
	 * while Float.hashCode sees different bits. For example, <-0, 1> and <0, 1> must hash alike,
	 * and both use 0f here.
	 */
	@Override public int hashCode() { return Float.valueOf(mX == 0 ? 0f : mX).hashCode()*1023 + Float.valueOf(mY == 0 ? 0f : mY).hashCode(); }
	
	@Override public boolean equals(Object o) {
		if(this == o) { return true; } else if(null == o) { return false; }
		if(!(o instanceof Vector2D)) { return false; }
		Vector2D v = (Vector2D)o;
		return mX == v.mX && mY == v.mY;
	}
	
	@Override public String toString() { return "<" + x() + ", " + y() + ">"; }
	
	public float x() { return mX; }
	public float y() { return mY; }
	
	/* elementwise multiplication */
	public Vector2D mult(float f) { return new Vector2D(mX*f, mY*f); }
	
	/* elementwise division */
	public Vector2D div(float f) { return new Vector2D(mX/f, mY/f); }
	
	public Vector2D add(Vector2D v) { return new Vector2D(mX + v.mX, mY + v.mY); }
	
	public Vector2D sub(Vector2D v) { return new Vector2D(mX - v.mX, mY - v.mY); }

	public Vector2D transpose() { return new Vector2D(mY, mX); }
}
