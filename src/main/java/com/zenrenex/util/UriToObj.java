/*
 * Maps content URIs to objects. Each addURI call gives its object the next integer code, starting
 * at 0, and registers that code with a UriMatcher for both the bare path and the path followed by
 * a numeric segment. Lookups run the matcher and turn the code back into the object.
 */
package com.zenrenex.util;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UriToObj<C> {
	private Set<C> objs = new HashSet<C>();
	private int matchRes = 0;
	private Map<Integer, C> lookup = new HashMap<Integer, C>();
	private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	public Set<C> getObs() {
		return Collections.unmodifiableSet(objs);
	}
	
	public void addURI(String auth, String path, C ob) {
		objs.add(ob);
		lookup.put(matchRes, ob);
		matcher.addURI(auth, path, 		matchRes);
		// optional ID:
		matcher.addURI(auth, path+"/#", matchRes);
		++matchRes;
	}
	
	public boolean contains(Uri uri) {
		int uriTag = matcher.match(uri); 
		// An unmatched URI gives UriMatcher.NO_MATCH (-1), which is never a key here because codes
		// start at 0.
		return lookup.containsKey(uriTag);
	}
	
	public C toObj(Uri uri) {
		int uriTag = matcher.match(uri); 
		if (lookup.containsKey(uriTag)) {
			return lookup.get(uriTag);
		}
		return null;
	}
	
	public C toObjOrThrow(Uri uri, String tryAgainErrMsg) {
		int uriTag = matcher.match(uri); 
		if (!lookup.containsKey(uriTag)) {
			throw new IllegalArgumentException(tryAgainErrMsg);
		}
		return lookup.get(uriTag);
	}
}
