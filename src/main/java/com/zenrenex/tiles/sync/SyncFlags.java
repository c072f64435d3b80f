/*
 * Exposes a flagged Uri together with its qualified flag strings.
 */
package com.zenrenex.tiles.sync;

import android.net.Uri;

import java.util.List;

public interface SyncFlags {
    Uri getFlaggedUri();
    List<String> qualifiedFlags();
}
