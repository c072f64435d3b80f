/*
 * Base class for a table as the provider sees it, holding its name, content URI, MIME type and a
 * registry of column objects. Each column registers itself as it is built: it adds itself to cols
 * and maps its alias to a query expression in mProjection. getBuilder gives that map to
 * SQLiteQueryBuilder, and getAllProj turns its keys into a default projection. The typed column
 * classes read cursor values and copy them into ContentValues or bind them to an InsertHelper.
 */
package com.zenrenex.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseTable implements BaseColumns {

	protected String name;

	protected Uri contentUri;
	
	protected String contentType;
	
	// Support for views
	public String queryName;

	// Caches the projection array for getAllProj
	private String[] projArray = null;
	
	/**
	 * Built once on first call from the projection keys; columns registered afterwards are left
	 * out, and the order follows the HashMap, not declaration order.
	 */
	public String[] getAllProj() {
		if (projArray == null) {
			String[] temp = new String[mProjection.size()];
			this.mProjection.keySet().toArray(temp);
			projArray = getProj(temp);
		}
		return projArray;
	}
	
	public String getType() {
		return contentType;
	}
	
	/**
	 * Hook for subclasses to alter the default projection; the base returns it unchanged.
	 */
	protected String[] getProj(String[] defproj) {
		return defproj;
	}
	
	/**
	 * Alias to query expression, e.g. "id" to "tab.id"; used as SQLiteQueryBuilder's projection
	 * map.
	 */
	protected Map<String, String> mProjection = new HashMap<String, String>();
	
	protected List<AbstractCol<?>> cols = new ArrayList<AbstractCol<?>>();
	
	public List<AbstractCol<?>> getCols() {
		return cols;
	}
	
	public BaseTable() {
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * A new builder per call, so settings made on one do not leak into the next query.
	 */
	public SQLiteQueryBuilder getBuilder() {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		if (queryName == null)
			sqlBuilder.setTables(name);
		else
			sqlBuilder.setTables(queryName);
		
		sqlBuilder.setProjectionMap(mProjection);
		
		return sqlBuilder;
	}
	
	/**
	 * Stores the URI that getUri() returns; until this runs, getUri() returns null.
	 */
	public void genUri(final String contentAuthority) {
		contentUri = getUri(contentAuthority);
	}
		
	public Uri getUri(final String contentAuthority) {
		return Uri.parse("content://" + contentAuthority + "/" + name);
	}
	
	public Uri getUri() {
		return contentUri;
	}

	public String genSelection(String sel) {
		return sel;
	}
	
	/**
	 * MIME type is prefix plus table name, e.g. "vnd.x/" + "notes" gives "vnd.x/notes".
	 */
	public void genType(String contentTypePrefix) {
		contentType = contentTypePrefix + name;
	}
	
	/**
	 * Inner class, so each column sees its enclosing table's name and adds itself to that table's
	 * registries.
	 */
	public abstract class AbstractCol<T> implements InstantiatorColumn<T> {
		
		// This is the alias in the query!
		private String col;
		
		/**
		 * q() is evaluated here, so the projection entry captures the table name as it is when the
		 * column is built; calling init twice would register the column twice in cols.
		 */
		protected void init(String col) {
			this.col = col;
			
			mProjection.put(this.col, q());
			cols.add(this);
		}
		
		public String getTableName() {
			return name;
		}
		
		@Override
		public String s() {
			return toString();
		}
		
		@Override
		public abstract String q();

		@Override
		public abstract T toObj(Cursor c, int idx);

		public abstract boolean isHumanReadable();

        public abstract String getPrettyString();

        /**
         * A null value gives a null string rather than "null".
         */
        public String toString(Cursor c) {
            return toObj(c) == null ? null : toObj(c).toString();
        }
		
		@Override
		public T toObj(Cursor c) {
			return toObj(c, getIdx(c));
		}

        // Readily combines and puts into an existing CV
		public abstract void put(ContentValues cv, Cursor c);

        public abstract void put(ContentValues cv, Cursor c, int replaceIdx);

        public abstract void bind(DatabaseUtils.InsertHelper h, int idx, Cursor c, int replaceIdx);

		/**
		 * Looks up by alias; returns -1 when the cursor lacks that column.
		 */
		public int getIdx(Cursor c) {
			return c.getColumnIndex(s());
		}
		
        public String getCol() {
            return col;
        }
        
        protected void setCol(String col) {
            this.col = col;
        }
        
		public abstract Type getType();

	}
	
	/**
	 * Column stored in this table: q qualifies the alias with the table name, and the pretty
	 * string starts as the alias.
	 */
	public abstract class Col<T> extends AbstractCol<T> {
		
		private boolean isHumanReadable = true;
		private String prettyString = null;

		public Col(String col) {
			init(col);
			this.prettyString = getCol();
		}
		
		public String q() {
			return name + "." + getCol();
		}

		public String toString() {
			return getCol();
		}

		public boolean isHumanReadable() {
			return isHumanReadable;
		}
		
		public Col<T> setHumanReadable(boolean readable) {
			this.isHumanReadable = readable;
			return this;
		}

		public String getPrettyString() {
            return prettyString;
        }
		
		public AbstractCol<T> setPrettyString(String prettyString) {
            this.prettyString = prettyString;
            return this;
        }
    }
	
	/**
	 * Exposes a column of another table in this table's projection under the alias
	 * "<table>_<col>". Reading, copying, binding and type handling are all delegated to the
	 * original column.
	 */
	public class JoinCol<T> extends AbstractCol<T> {

		private Col<T> mOrig;
		
		public JoinCol(Col<T> col) {
			mOrig = col;
			
			init(mOrig.getCol());
		}
		
		// Aliases the column as <table>_<col>
		@Override
		protected void init(String col) {
			// E.g. column "id" of table "users" becomes alias "users_id", mapped to the original's
			// expression "users.id".
			setCol(mOrig.getTableName() + "_" + col);
			
			mProjection.put(getCol(), q());
			cols.add(this);
		}

		public String toString() {
			return getCol();
		}


		@Override
		public String q() {
			return mOrig.q();
		}

		@Override
		public T toObj(Cursor c, int idx) {
			return mOrig.toObj(c, idx);
		}

		@Override
		public boolean isHumanReadable() {
			return mOrig.isHumanReadable();
		}

		public String getPrettyString() {
            return mOrig.getPrettyString();
        }
		
		@Override
		public void put(ContentValues cv, Cursor c) {
			mOrig.put(cv, c);
		}

		@Override
		public void put(ContentValues cv, Cursor c, int replaceIdx) {
			mOrig.put(cv, c, replaceIdx);
		}

		@Override
		public void bind(DatabaseUtils.InsertHelper h, int idx, Cursor c, int replaceIdx) {
			mOrig.bind(h, idx, c, replaceIdx);
		}

		@Override
		public Type getType() {
			return mOrig.getType();
		}
		
	}
	
	public class LongCol extends Col<Long> {
		public LongCol(String col) {
			super(col);
		}

		@Override
		public Long toObj(Cursor c, int idx) {
			if (c.isNull(idx))
				return null;
			else
				return c.getLong(idx);
		}
		
		@Override
		public void put(ContentValues cv, Cursor c) {
			cv.put(s(), toObj(c));
		}

		/**
		 * Reads from the given cursor index instead of looking up this column's alias, while still
		 * writing under the alias.
		 */
		@Override
		public void put(ContentValues cv, Cursor c, int replaceIdx) {
			cv.put(s(), toObj(c, replaceIdx));
		}

		@Override
		public void bind(DatabaseUtils.InsertHelper h, int idx, Cursor c, int replaceIdx) {
			// SQL NULL is bound as NULL, as the string and blob columns do.
			Long v = toObj(c, replaceIdx);
			if (v == null)
				h.bindNull(idx);
			else
				h.bind(idx, v.longValue());
		}

		@Override
		public Type getType() {
			return Type.LONG;
		}
	}
	public class StringCol extends Col<String> {
		public StringCol(String col) {
			super(col);
		}

		@Override
		public String toObj(Cursor c, int idx) {
			if (c.isNull(idx))
				return null;
			else
				return c.getString(idx);
		}

		@Override
		public void put(ContentValues cv, Cursor c) {
			cv.put(s(), toObj(c));
		}

		@Override
		public void put(ContentValues cv, Cursor c, int replaceIdx) {
			cv.put(s(), toObj(c, replaceIdx));
		}

		@Override
		public void bind(DatabaseUtils.InsertHelper h, int idx, Cursor c, int replaceIdx) {
			// Logs at verbose level on every bind.
			Log.v("DbProvider", "bind. col: " + replaceIdx);
			h.bind(idx, toObj(c, replaceIdx));
		}
		
		@Override
		public Type getType() {
			return Type.STRING;
		}
		
	}
	public class BlobCol extends Col<byte[]> {
		public BlobCol(String col) {
			super(col);
		}

		@Override
		public byte[] toObj(Cursor c, int idx) {
			if (c.isNull(idx))
				return null;
			else
				return c.getBlob(idx);
		}
		@Override
		public void put(ContentValues cv, Cursor c) {
			cv.put(s(), toObj(c));
		}

		@Override
		public void put(ContentValues cv, Cursor c, int replaceIdx) {
			cv.put(s(), toObj(c, replaceIdx));
		}

		@Override
		public void bind(DatabaseUtils.InsertHelper h, int idx, Cursor c, int replaceIdx) {
			// Binds the byte array read at replaceIdx into slot idx of the insert.
			h.bind(idx, toObj(c, replaceIdx));
		}

		@Override
		public Type getType() {
			return Type.BLOB;
		}
		
	}

}
