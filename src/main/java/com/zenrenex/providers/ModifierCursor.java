/*
 * Presents a wrapped cursor with some columns replaced by values computed from the current row.
 * The constructor links each modifier to its column and keys them by column name, so a repeated
 * name keeps its last pair, then resolves each name to an index in the wrapped cursor. Getters use
 * the modifier for indexed columns and read the wrapped cursor for the rest. Moves, counts,
 * observers, requery and close are all passed to the wrapped cursor.
 */
package com.zenrenex.providers;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;

import com.zenrenex.util.Ii;

import java.util.HashMap;
import java.util.Map;

/**
 * Read only cursor which wraps another cursor and modifies the values of some of its columns
 * using {@link WrapperModifier}s.
 */
public class ModifierCursor extends AbstractCursor {
	/**
	 * This modifier learns its column through link, so getOrig can read the unmodified value;
	 * getOrig therefore needs the modifier to have passed through a ModifierCursor constructor
	 * first, or wrapper is still null.
	 */
	public static abstract class WrapperModifier<T> implements Modifier<T>, Ii.TypeChecker<T> {
		protected InstantiatorColumn<T> wrapper;
		@SuppressWarnings("unused")
		private void link(InstantiatorColumn<?> w) {
			wrapper = (InstantiatorColumn<T>) w;
		}
		protected T getOrig(Cursor c, int col) {
			return wrapper.toObj(c, col);
		}
		@Override
		public boolean socket(T tin) {return true;}
	}
	
	private static final String TAG = "zenrenex.ModifierCursor";
	private Cursor cursor;
	/**
	 * Keyed by column index in the wrapped cursor, not by name.
	 */
	private SparseArray<Modifier<?>> mods = new SparseArray<Modifier<?>>();
	
	/**
	 * Constructor
	 * @param c the cursor to wrap
	 * @param mods the column / modifier constraints to use. Columns used to index mods must be unique
	 */
	public ModifierCursor(Cursor c, Ii<? extends InstantiatorColumn<?>, ? extends WrapperModifier<?>>... mods) {
		this.cursor = c;
		// put from map means no chance for dup columns to use
		for (Map.Entry<String, Modifier<?>> entry : genWrapMap(mods).entrySet()) {
			// getColumnIndexOrThrow throws IllegalArgumentException when the wrapped cursor has no
			// column with that name.
			this.mods.put(cursor.getColumnIndexOrThrow(entry.getKey()), entry.getValue());
		}

	}

	private static Map<String, Modifier<?>> genWrapMap(
			Ii<? extends InstantiatorColumn<?>, ? extends WrapperModifier<?>>[] mods) {
		Map<String, Modifier<?>> nMap = new HashMap<String, Modifier<?>>();
		for (Ii<? extends InstantiatorColumn<?>, ? extends WrapperModifier<?>> p : mods) {			
			InstantiatorColumn<?> col = p.fst();
			WrapperModifier<?> m = p.snd();
			m.link(col);
			nMap.put(col.s(), m);
		}
		return nMap;
	}
	@Override
	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public double getDouble(int column) {
		Modifier<?> mod = mods.get(column);
		// The modifier's result is cast and unboxed, so a modifier on a numeric column must return
		// that exact boxed type and never null.
		return (mod == null) ? cursor.getDouble(column) : (Double) mod.mod(cursor, column);
	}

	@Override
	public float getFloat(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getFloat(column) : (Float) mod.mod(cursor, column);
	}

	@Override
	public int getInt(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getInt(column) : (Integer) mod.mod(cursor, column);
	}

	@Override
	public long getLong(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getLong(column) : (Long) mod.mod(cursor, column);
	}

	@Override
	public short getShort(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getShort(column) : (Short) mod.mod(cursor, column);
	}

	@Override
	public String getString(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getString(column) : (String) mod.mod(cursor, column);
	}

	@Override
	public byte[] getBlob(int column) {
		Modifier<?> mod = mods.get(column);
		return (mod == null) ? cursor.getBlob(column) : (byte[]) mod.mod(cursor, column);
	}

	@Override
	public boolean isNull(int column) {
		Modifier<?> mod = mods.get(column);
		// For a modified column, null means the modifier returned null, whatever the underlying
		// value is.
		return (mod == null) ? cursor.isNull(column) : (mod.mod(cursor, column) == null);
	}

	@Override
	public void deactivate() {
		cursor.deactivate();
	}

	@Override
	public void close() {
		cursor.close();
		super.close();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean requery() {
		return cursor.requery();
	}

	/**
	 * AbstractCursor records the new position only when this returns true, so both cursors stay on
	 * the same row.
	 */
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// pass right through
		return cursor.moveToPosition(newPosition);
	}
}
