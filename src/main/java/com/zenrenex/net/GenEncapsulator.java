/*
 * Copies typed values out of a wrapped PrimEncapsulated into a FlexibleEncapsulator under new
 * parameter names. put binds a source name and type to a Modifier. Calling mod on that Modifier
 * with a parameter name reads the value through the inherited getter for that type and stores it
 * in mVals. compose hands back mVals itself, so the values copied by each mod call accumulate
 * there.
 */
package com.zenrenex.net;

import com.zenrenex.serialise.AbstractArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;

public class GenEncapsulator<
	Iname,
	F extends FlexibleEncapsulator<String, F, O>,
	O
> extends AbstractArgEncapsulator<Iname, String, FlexibleEncapsulator<String, F, O>> implements ArgEncapsulator<Iname, String, FlexibleEncapsulator<String, F, O>> {
	private static final String TAG = GenEncapsulator.class.getName();
	private FlexibleEncapsulator<String, F, O> mVals;

	public GenEncapsulator(PrimEncapsulated<Iname> pEncapsulated, FlexibleEncapsulator<String, F, O> pVals) {
		super(pEncapsulated);
		mVals = pVals;
	}
	public Modifier<String, SerialiseException> put(final Iname pIName, final Type pType) {
		return new Modifier<String, SerialiseException>() {
			@Override
			public void mod(String pPrm) throws SerialiseException {
				switch (pType) {
				case STRING: mVals.put(pPrm, getString(pIName)); break;
				case LONG: mVals.put(pPrm, getLong(pIName)); break;
				case BLOB: mVals.put(pPrm, getBlob(pIName)); break;
				// Types other than STRING, LONG and BLOB are logged and copy nothing.
				default: Log.e("com.zenrenex.DbTable", "put. Unrecognised type: " + pType);
				}
			}
		};
	}

	@Override
	public FlexibleEncapsulator<String, F, O> compose() throws EncodeException {
		return mVals;
	}

}
