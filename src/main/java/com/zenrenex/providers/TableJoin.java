/*
 * Query-side table read from queryName and always narrowed by joinSelection: getBuilder puts
 * queryName and mProjection on a fresh SQLiteQueryBuilder, genSelection adds the join condition,
 * and getProj maps each requested column through mProjection.
 */
package com.zenrenex.providers;

import android.database.sqlite.SQLiteQueryBuilder;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

abstract public class TableJoin extends BaseTable {
    protected String joinSelection;

    @Override
    public String getType() {
        return contentType;
    }
    @Override
    public SQLiteQueryBuilder getBuilder(){
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(queryName);
        builder.setProjectionMap(mProjection);
        return builder;
    }
    public boolean initialised(){
        return name != null && queryName != null;
    }
    public String getJoinSelection(){
        return joinSelection;
    }
    @Override
	public String genSelection(String selection) {
		// With no caller selection only the join condition is used; otherwise the caller's clause
		// is parenthesised so any OR inside it stays under the AND.
		if(selection == null) return getJoinSelection();
		else return "(" + selection + ") AND " + getJoinSelection();
	}
    @Override
	protected String[] getProj(String[] proj){
    	String[] ret = new String[proj.length];
    	for(int i = 0; i < proj.length; ++i){
    		// A mapped value that differs from the name is aliased, so title mapped to a.title
    		// gives "a.title AS title".
    		if(mProjection.containsKey(proj[i])){
    			String val = mProjection.get(proj[i]);
    			if(Rtu.safeEq(val,proj[i]))
    				ret[i] = proj[i];
    			else
    				ret[i] = val + " AS " + proj[i];
    		}else{
    			Log.e("DbProvider", "attempt to use non column in projection: " + proj[i]);
    			ret[i] = proj[i];
    		}
    	}
    	return ret;
    }
}
