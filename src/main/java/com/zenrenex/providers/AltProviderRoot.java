/*
 * Translates URIs between a provider's standard form and an alternative form that puts the extra
 * segment mRoot right after the authority root. matches tests for that prefix, and standardUri
 * strips it.
 */
package com.zenrenex.providers;

import android.net.Uri;

// Specifies a single tab alternative prefix for a provider
public class AltProviderRoot {
	private String mAuth;
	private String mRoot;
	
	public AltProviderRoot(String auth, String root) {
		mAuth = auth;
		mRoot = root;
	}
	
	public boolean matches(Uri uri) {
		return uri.toString().startsWith(DbProvider.genRoot(mAuth) + mRoot + "/");
	}
	public Uri standardUri(Uri alt) {
		return Uri.parse(DbProvider.genRoot(mAuth) + alt.getPath().replaceFirst("^/" + mRoot + "/", "/"));
	}
	public Uri altUri(Uri uri) {
		return altUri(uri.getLastPathSegment());
	}
	/**
	 * Builds the alternative URI as genRoot(auth) + mRoot + "/" + tail.
	 */
	public Uri altUri(String tail) {
		return Uri.parse(DbProvider.genRoot(mAuth) + mRoot + "/" + tail);
	}
}
