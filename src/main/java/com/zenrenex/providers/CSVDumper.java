/*
 * Writes a table as CSV to a PrintWriter. It queries the table's content URI with the full default
 * projection and writes one heading line of pretty names. Then it writes one line per row that
 * passes the optional RowValidator. Only human-readable columns appear, each followed by a comma,
 * so every line ends with a trailing comma.
 */
package com.zenrenex.providers;

import android.content.Context;
import android.database.Cursor;

import com.zenrenex.util.Log;

import java.io.PrintWriter;

public class CSVDumper implements Dumper {

    private static final String TAG = "zenrenex.CSVDumper";
    protected RowValidator validator = null;
	/**
	 * table exported as CSV
	 */
	protected BaseTable mTab;

    public interface RowValidator {
        public boolean valRow(Context c, BaseTable tab, Cursor cursor);
    }

	public CSVDumper(BaseTable tab) {
        mTab = tab;
    }
    
    public CSVDumper(BaseTable tab, RowValidator validator) {
        mTab = tab;
        this.validator = validator;
    }
	
	/**
	 * Commas and double quotes become underscores instead of being quoted, e.g. a "b,c" becomes a
	 * _b_c_; null becomes an empty field.
	 */
	protected static String escape(String token) {
        if (token == null)
            return "";
		String out = token.replaceAll("[\\,\"]", "_");
		Log.v(TAG, "exporting escaped replacement: " + out);
		return out;
	}
	
	protected void exportHeadings(Context c, PrintWriter out) {
		for (BaseTable.AbstractCol<?> col: mTab.getCols()) {
			if (col.isHumanReadable()) {
				out.print(escape(col.getPrettyString()));
				out.print(',');
			}
		}
	}
	
	protected boolean exportRow(Context c, PrintWriter out, Cursor cursor) {
	    // A rejected row prints nothing, and toStream then skips its newline too, so no blank line
	    // appears.
	    if (validator != null && !validator.valRow(c, mTab, cursor))
	        // We do not attempt any partial value export
	        return false;
	    else {
    		for (BaseTable.AbstractCol<?> col: mTab.getCols()) {
    			if (col.isHumanReadable()) {
    				out.print(escape(col.toString(cursor)));	
    				out.print(',');
    			}
    		}
    		return true;
	    }
	}
	
	public boolean toStream(Context c, PrintWriter out) {
		try {
			// Failures are logged and reported as false rather than thrown.
			Cursor cursor = c.getContentResolver().query(mTab.getUri(), mTab.getAllProj(), null, new String[0], null);
			try {
				exportHeadings(c, out);
				out.println();
				
				if (cursor.moveToFirst()) {
					do {
						if (exportRow(c, out, cursor))
						    out.println();
					} while (cursor.moveToNext());
				}
				
				cursor.close();
				return true;
			} catch (Exception e) {
				Log.e(TAG, e, "export failed (2) for " + mTab.getName());
				cursor.close();
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, e, "export failed for " + mTab.getName());
			return false;
		}
	}
}
