/*
 * Checks fields of an Encapsulated object in a chain, with each check returning the validator
 * itself. Any mismatch, null or missing field turns the result false for good, and ok reports the
 * outcome at the end.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.Validator;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.ValueConst;

public class EncapsulatedValidator<T, I> implements Validator<T> {
	private static final String TAG = EncapsulatedValidator.class.getName();
	Encapsulated<T, I> mObj;
	private boolean vals = true;
	public EncapsulatedValidator(Encapsulated<T, I> pObj) {
		mObj = pObj;
	}
	public <V extends ValueConst<?>> Validator<T> val(T pName, V pVal) {
		return valOb(pName, pVal.v());
	}
	public boolean ok() {
		return vals;
	}
	public <O> Validator<T> valOb(T pName, O pVal) {
		try {
			// Once vals is false the && skips the lookup, so later checks neither compare nor log.
			if (vals && !Rtu.safeEq(mObj.get(pName), pVal)) {
				vals = false;
				Log.e(TAG, "val. wrong " + pName + " found: " + mObj.get(pName));
			}
		} catch (MissingInParseException e) {
			vals = false;
		}
		return this;
	}
	@Override
	public Validator<T> val(T pName) {
		try {
			// This overload only requires the value to be non-null.
			if (vals && Rtu.safeEq(mObj.get(pName), null)) {
				vals = false;
				Log.e(TAG, "val. wrong " + pName + " found: " + mObj.get(pName));
			}
		} catch (MissingInParseException e) {
			vals = false;
		}
		return this;
	}
}
