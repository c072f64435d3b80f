/*
 * Defines the sync_origin table, whose rows are keyed by a uuid text column rather than by _id.
 * createKey fills in a uuid when the caller gave none, and getKey reads it back from parsed
 * objects. tileSelector builds a parameterised where clause on the same column.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentValues;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.sync.TileStrCol;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Rtu;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SyncOriginTable extends AbstractSyncableTable implements TileTab {

	public static final SyncOriginTable T = new SyncOriginTable(); 
	
	public final BaseTable.Col<String> UUID = new TileStrCol(this, "uuid", true);
	
	private SyncOriginTable() {
		this("sync_origin");
		create = "CREATE TABLE " + name + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ UUID + " TEXT NOT NULL, "
				+ LOC_TRANS + " INTEGER DEFAULT 0, "
				+ SYNC + " INTEGER DEFAULT 0, "
				+ FLAGS + " INTEGER DEFAULT " + defaultFlagVal()
				+ ");";
	}
	
	/**
	 * Leaves create unset, and the no-argument constructor assigns it afterwards, so a subclass
	 * using this constructor sets its own schema.
	 */
	protected SyncOriginTable(String name) {
		super(name, new String[1]);
	}
	
	/**
	 * For tileId "abc" this gives the clause "uuid=?" with argument array ["abc"], so the id is
	 * bound rather than spliced into SQL.
	 */
	@Override
	public Ii<String, String[]> tileSelector(String tileId) {
		return new Ii<>(UUID.s() + "=?", new String[] { tileId });
	}

	@Override
	public BaseTable.Col<String> tileId() {
		return UUID;
	}
	
	@Override
	protected List<String> getKey(Map<String, Long> numeric,
			Map<String, String> alphabetic,
			Map<String, byte[]> binData) throws MissingInParseException {
		if (!alphabetic.containsKey(getKeyColName())) {
			throw new MissingInParseException("getKeyCol. failed to find key in object: " + getKeyColName());
		}
		return Collections.singletonList(alphabetic.get(getKeyColName()));
	}

	@Override
	public void createKey(ContentValues cv) {
		// A uuid already present in cv is kept; a value from Rtu.strippedUuidV4() is put only when
		// the key is missing.
		if (!cv.containsKey(getKeyColName())) {
			cv.put(getKeyColName(), Rtu.strippedUuidV4());			
		}
	}
	
	@Override
	public List<String> getKeyCols() {
		return Collections.singletonList(getKeyColName());
	}
	
	/**
	 * getKey, createKey and getKeyCols all read the key name from here, while UUID and
	 * tileSelector use the UUID column directly.
	 */
	protected String getKeyColName() {
		return "uuid";	
	}

	@Override
	public boolean isModifiable() { 
		return true; 
	}
}
