/*
 * Writes one set of remote values into a local table. If any local rows match the matcher's
 * selection they are all updated, otherwise a single row is inserted. Both paths fill their values
 * through putVals, which walks a cached map of the table's columns other than _id, each paired
 * with the same name on the remote side.
 */
package com.zenrenex.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Rtu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for holding information required for two tables to sync.
 */
public class Reflection {
	protected ModifiableTable mLocalTable = null;

	/**
	 * Filled on the first local2RemoteCol call and reused after that.
	 */
	private Map<BaseTable.AbstractCol<?>, String> cols = null;

	public Reflection(ModifiableTable local) {
		this.mLocalTable = local;
	}

	public void syncLocal(
			ContentResolver mContentResolver,
			SQLiteDatabase writeableDb,
			TableReflection.Matcher m,
			Encapsulated<String, Integer> remoteValues) throws SerialiseException {
		Cursor localCursor = null;
		try {
			Ii<String, String[]> params = m.selection();
			// An empty projection is enough because the code only checks whether a matching row
			// exists; the lookup goes through the ContentResolver, but writes go straight to
			// writeableDb.
			localCursor = mContentResolver.query(mLocalTable.getUri(), new String[0],
					params.fst(), params.snd(), null);
			if (localCursor.moveToFirst()) {
				// local record exists (can be multiple for case of
				// ambiguous matching)
				ContentValues updateCv = genUpdateVals(remoteValues);
				writeableDb.update(mLocalTable.getName(), updateCv, params.fst(), params.snd());

			} else {
				// selection doesn't exist
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(writeableDb,
						mLocalTable.getName());
				InsertHelperEncapsulator<String> ihe 
					= new InsertHelperEncapsulator<String>(remoteValues, ih);
				try {
					// prepareForInsert must come before putVals binds the values, and execute
					// after; close runs even if binding throws.
					ih.prepareForInsert();
					putVals(ihe);
					ih.execute();
				} finally {
					ih.close();
				}
			}
		} finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
	}

	protected Map<BaseTable.AbstractCol<?>, String> local2RemoteCol() {
		if (cols == null) {
			Map<BaseTable.AbstractCol<?>, String> cNew = new HashMap<BaseTable.AbstractCol<?>, String>();
			for (BaseTable.AbstractCol<?> col : mLocalTable.getCols()) {
				if (Rtu.safeEq(col.s(), "_id"))
					continue;
				String rcName = col.s();
				cNew.put(col, rcName);
				cols = Collections.unmodifiableMap(cNew);
			}
		}
		return cols;
	}

	protected ContentValues genUpdateVals(Encapsulated<String, Integer> remoteVals) throws SerialiseException {
		ContentValuesEncapsulator<String> cpv = new ContentValuesEncapsulator<String>(remoteVals);
		putVals(cpv);
		return cpv.compose();
	}

	protected void putVals(ArgEncapsulator<String, String, ?> arg) throws SerialiseException {
		for (Map.Entry<BaseTable.AbstractCol<?>, String> mEntry : local2RemoteCol().entrySet()) {
			// Columns missing from the remote values are skipped, so an update leaves them
			// unchanged.
			if (arg.has(mEntry.getValue())) {
				// put takes the remote name and the local column's type, and the returned Modifier
				// is then given the local column name.
				com.zenrenex.serialise.Modifier<String, SerialiseException> cpme = arg.put(mEntry
						.getValue(), mEntry.getKey().getType());
				cpme.mod(mEntry.getKey().s());
			}
		}
	}

}
