/*
 * Declares the to_server spool table as a singleton built on SpoolTable.
 */
package com.zenrenex.tiles.tables;

public class ToServerTable extends SpoolTable {
	
	@SuppressWarnings("unused")
	private static final String TAG = ToServerTable.class.getName();	

	public static final ToServerTable T = new ToServerTable("to_server");
	
	/**
	 * Declared after T, which must already exist when this string is built during class
	 * initialisation.
	 */
	private static final String INDEXER_CREATE = "CREATE INDEX " + 
		T.name + "_sync_idx on " + T.name + "(" + T.SYNC + ");";

	private ToServerTable(String name) {
		super(name);
	}
}
