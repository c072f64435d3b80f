/*
 * Combines the qualified sync flags of several SyncFlags sources under one name, and derives a
 * flagged URI from that name.
 */
package com.zenrenex.tiles.tables;

import android.net.Uri;

import com.zenrenex.tiles.sync.SyncFlags;

import java.util.ArrayList;
import java.util.List;

public class SyncFlagsDelegate implements SyncFlags {

	private List<String> mQualifiedFlags;
	private String mName;
	
	public SyncFlagsDelegate(String name, SyncFlags... dependents) {
		mQualifiedFlags = new ArrayList<String>();
		mName = name;
		// The dependents' flags are copied once, here; with no dependents the list stays empty.
		for (SyncFlags sub : dependents) {
			mQualifiedFlags.addAll(sub.qualifiedFlags());
		}
	}
	@Override
	public List<String> qualifiedFlags() {
		return mQualifiedFlags; 
	}

	@Override
	public Uri getFlaggedUri() {
		return Provider.FLAGGED_ROOT.altUri(mName);
	}

}
