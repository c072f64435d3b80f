/*
 * Identifiers for the account type and the auth token type; both hold the same string.
 */
package com.zenrenex.tiles.sync;

public class Constants {
	public static final String AUTHTOKEN_TYPE = "com.zenrenex.tiles";
	public static final String ACCOUNT_TYPE = "com.zenrenex.tiles";
}
