package com.zenrenex.providers;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks, per table, the mapping from old to new row ids during an import and
 * rewrites the imported rows once the ids they refer to are known.
 */
public class ImportCoordinator<E extends Exception> {
    private static final String TAG = "com.zenrenex.provider.ImportCoordinator";

    /**
     * One coordinator per table. Every method below assumes add was called for that table;
     * otherwise get returns null and the call fails.
     */
    private Map<? super BaseTable, TableCoordinator> coords = new HashMap<BaseTable, ImportCoordinator<E>.TableCoordinator>();
    
    public ImportCoordinator<E> add (BaseTable t, TableCoordinator coord) {
    	coords.put(t, coord);
    	return this;
    }
    
    /**
     * Merges the columns into the table's coordinator; a key given again overwrites its value.
     */
    public void saveCols(BaseTable src, Map<BaseTable.AbstractCol<?>, Integer> cols) {
    	coords.get(src).saveCols(cols);
	}

    /**
     * Records a row inserted during the import.
     *
     * @param src        the table inserted into
     * @param rowId      the row's id prior to insert
     * @param newContent the values inserted
     */
    public void registerRowSave(BaseTable src, long rowId, ContentValues newContent) {
    	coords.get(src).registerRowSave(rowId, newContent);
    }

    public void updateIds(final SQLiteDatabase db, BaseTable dbTab) throws E {
    	coords.get(dbTab).updateIds(db, dbTab);
    }
    
    public Map<Long, Long> getIdMap(BaseTable tab) {
    	return coords.get(tab).getIdMap();
    }


    public abstract class TableCoordinator {
    	
    	protected Map<BaseTable.AbstractCol<?>, Integer> replaceCols = new HashMap<BaseTable.AbstractCol<?>, Integer>();

        // old id to new id
        protected final Map<Long, Long> idMap = new HashMap<Long, Long>();
        protected final List<ContentValues> inserted = new ArrayList<ContentValues>();

        public void saveCols(Map<BaseTable.AbstractCol<?>, Integer> cols) {
        	this.replaceCols.putAll(cols);
    	}

        public void registerRowSave(long oldId, ContentValues cv) {
            // The new id is the "_id" value in cv, and it is null if cv has none.
            idMap.put(oldId, cv.getAsLong("_id"));
            inserted.add(cv);
        }

    	/**
    	 * Replaces every registered row of the table after updating its ids.
    	 *
		 * @param db - the database that contains the table
		 * @param dbTab - the table the rows are replaced in
		 */
		public void updateIds(SQLiteDatabase db, BaseTable dbTab) throws E {
			// Rows are replaced in the order they were registered.
			DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, dbTab.getName());
			try {
				for (ContentValues vals : inserted) {
					// Makes execute replace any existing row with the same _id rather than add a
					// second one.
					helper.prepareForReplace();
					updateId(dbTab, helper, vals);
					DbProvider.valsToInsertHelper(replaceCols, vals, helper);
					long insertedId = helper.execute();
					// A returned id that differs from _id means a new row was inserted; this is only
					// logged.
					if (!Rtu.safeEq(insertedId, vals.getAsLong("_id"))) {
						Log.e(TAG, "importList. tune replace was actually insert (list coord): " + insertedId + " "
								+ vals.getAsLong("_id"));
					}
				}
			} finally {
				helper.close();
			}
		}
		
		public Map<Long, Long> getIdMap() {
	        return Collections.unmodifiableMap(idMap);
	    }
		
		/**
		 * Lets a subclass look up another table's map, for example to rewrite a column that refers
		 * to that table's rows.
		 */
		protected Map<Long, Long> getIdMap(BaseTable tab) {
			return ImportCoordinator.this.getIdMap(tab);
		}

		/**
		 * Rewrites the column in vals in place: with idMap {5=12}, a value of 5 becomes 12. A null
		 * or unmapped value is logged and left as it is.
		 */
		protected void updateValId(ContentValues vals, Map<Long, Long> idMap, BaseTable.AbstractCol<?> coordCol) {
	        Long oldId = vals.getAsLong(coordCol.s());
	        if (oldId != null) {
	            Long newId = idMap.get(oldId);
	            if (newId != null) {
	                vals.put(coordCol.s(), newId);
	            } else {
	                Log.e(TAG, "updateValId. failed to find old id: " + oldId);
	            }
	        } else {
	            Log.e(TAG, "updateValId. failed to find current id");
	        }
	    }

		public abstract void updateId(BaseTable dbTab, DatabaseUtils.InsertHelper helper, ContentValues vals) throws E;

    }

}
