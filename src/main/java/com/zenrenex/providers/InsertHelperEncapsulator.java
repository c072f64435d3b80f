/*
 * Adapts named primitive values into an InsertHelper. put() returns a modifier that, given a
 * column name, binds the value stored under the given name and type to that column, and compose()
 * returns the same helper.
 */
package com.zenrenex.providers;

import android.database.DatabaseUtils;

import com.zenrenex.serialise.AbstractArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;

public class InsertHelperEncapsulator<Iname>
		extends AbstractArgEncapsulator<Iname, String, DatabaseUtils.InsertHelper>
		implements ArgEncapsulator<Iname, String, DatabaseUtils.InsertHelper> {

	private DatabaseUtils.InsertHelper mVals;

	public InsertHelperEncapsulator(PrimEncapsulated<Iname> other, DatabaseUtils.InsertHelper mVals) {
		super(other);
		this.mVals = mVals;
	}

	@Override
	public DatabaseUtils.InsertHelper compose() {
		return mVals;
	}


	@Override
	public com.zenrenex.serialise.Modifier<String, SerialiseException> put(final Iname name, final Type type) {
		return new com.zenrenex.serialise.Modifier<String, SerialiseException>() {

			@Override
			public void mod(String s) throws MissingInParseException {
				// The column is found by the string passed to mod, not by name, so the stored
				// value's name and the database column can differ.
				int colInd = mVals.getColumnIndex(s);
			switch (type) {
				case LONG:
					Long lVal = getLong(name);
					// A null value binds SQL NULL, so the column is still set.
					if(lVal == null) {
						mVals.bindNull(colInd);
					} else {
						mVals.bind(colInd, lVal.longValue());
					}
					break;
				case STRING:
					String sVal = getString(name);
					if(sVal == null) {
						mVals.bindNull(colInd);
					} else {
						mVals.bind(colInd, sVal);
					}
					break;
				case BLOB:
					byte[] bVal = getBlob(name);
					if(bVal == null) {
						mVals.bindNull(colInd);
					} else {
						mVals.bind(colInd, bVal);
					}
					break;
				default:
					// Other types only log, leaving this column unbound for the row.
					Log.e(DbTable.TAG, "put. Unrecognised type: " + type);
					break;
				}
			}
		};
	}

}
