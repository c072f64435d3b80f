/*
 * Creates a named index over a list of columns of the table it was built for, and asks to run also
 * while the database is being created.
 */
package com.zenrenex.providers;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class IndexRun<M extends ModifiableTable> extends VersionRun {
	
	List<BaseTable.Col<?>> mCols;
	String mIdx;
	String curTableName;
	
	public IndexRun(M mData, String idxName, List<BaseTable.Col<?>> mCols) {
		super(mData, false);
		this.curTableName = mData.name;
		this.mIdx = idxName;
		this.mCols = mCols;
	}
	
	@Override
	public boolean runWhenCreating() {
		return true;
	}

	@Override
	public void run(SQLiteDatabase db) {
		// With no columns no statement is issued; otherwise index i on table t with columns a and
		// b gives CREATE INDEX i ON t (a,b);.
		if(mCols.size() == 0) {
			return;
		}
		StringBuffer ins = new StringBuffer("CREATE INDEX ");
		ins.append(mIdx);
		ins.append(" ON ");
		ins.append(curTableName);
		ins.append(" (");
		ins.append(mCols.get(0).s());
		for(int i = 1; i < mCols.size(); i++) {
			ins.append(',');
			ins.append(mCols.get(i).s());
		}
		ins.append(");");
		db.execSQL(ins.toString());
	}
	
}
