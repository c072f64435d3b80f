/*
 * Names a local table and syncs its rows through a Reflection built on that table, with syncLocal
 * and local2RemoteCol both forwarding to that Reflection. ReflectionDirectory finds registered
 * instances by name.
 */
package com.zenrenex.providers;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.ValueConst;

import java.util.HashMap;
import java.util.Map;

/** Named table whose contents are synchronised from another table through a {@link Reflection}. */
public abstract class TableReflection extends ValueConst<String>{
	private static final String TAG = TableReflection.class.getName();
	private Reflection mReflector;

	/** @param name of local table
	 * @param localTab table the reflection is built on. */
	protected TableReflection(String name, ModifiableTable localTab){
		super(name);
		mReflector = new Reflection(localTab);
	}
    public static class ReflectionDirectory<T extends TableReflection>{
        protected Map<String,T> mTables = new HashMap<String,T>();
        /**
         * Keys by tab.v(), so a second table with the same key replaces the first; name2Table
         * returns null for a key that was never registered.
         */
        public T register(T tab){
            mTables.put(tab.v(), tab);
            return tab;
        }
        public T name2Table(String name){
            return mTables.get(name);
        }
    }
	public void syncLocal(ContentResolver contentResolver, SQLiteDatabase db, Matcher local, Encapsulated<String, Integer> remoteDat) throws SerialiseException{
		mReflector.syncLocal(contentResolver, db, local, remoteDat);
	}
	
	protected Map<BaseTable.AbstractCol<?>, String> local2RemoteCol(){return mReflector.local2RemoteCol();}
	/**
	 * Supplies the selection used by syncLocal, as an Ii of a String and a String array.
	 */
	public static interface Matcher{
	    public Ii<String, String[]> selection();
	}
}
