/*
 * Copies fields read from a PrimEncapsulated source into an Android ContentValues map under output
 * column names. put returns a deferred Modifier, and the map changes only when that Modifier's mod
 * is called with an output name. mod reads the source field through the inherited typed getters
 * and stores it. compose then returns the map built up so far.
 */
package com.zenrenex.providers;

import android.content.ContentValues;

import com.zenrenex.serialise.AbstractArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;

public class ContentValuesEncapsulator<Iname> extends AbstractArgEncapsulator<Iname,String,ContentValues> implements ArgEncapsulator<Iname,String,ContentValues>{
	private ContentValues mVals;
	public ContentValuesEncapsulator(PrimEncapsulated<Iname> pIn) {
		super(pIn);
		mVals = new ContentValues();
	}
	public ContentValuesEncapsulator(PrimEncapsulated<Iname> pIn, ContentValues pVals) {
		super(pIn);
		// The supplied map is kept by reference, so each later mod writes straight into the
		// caller's ContentValues.
		mVals = pVals;
	}
	@Override
	public ContentValues compose() {
		return mVals;
	}
	@Override
	public Modifier<String,SerialiseException> put(final Iname pIName, final Type pType) {
		return new Modifier<String,SerialiseException>() {
			public void mod(String pOName) throws MissingInParseException {
				// The type is checked when mod runs, not when put is called. A type other than
				// BLOB, LONG or STRING only logs an error and leaves the map unchanged.
				switch(pType) {
				case BLOB:
					mVals.put(pOName,getBlob(pIName));
					break;
				case LONG:
					mVals.put(pOName,getLong(pIName));
					break;
				case STRING:
					mVals.put(pOName,getString(pIName));
					break;
				default:
					Log.e("com.zenrenex.DbTable","put. Unrecognised type: "+pType);
					break;
				}
			}
		};
	}
}
