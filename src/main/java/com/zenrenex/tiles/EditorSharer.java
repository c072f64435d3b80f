/*
 * Saves an editor's tile and then shares it. The tile is marked published with the subscription id
 * already in the constructor, before any work runs.
 */
package com.zenrenex.tiles;

import android.app.Activity;

import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

public class EditorSharer<A extends Activity> extends Sharer<A> {

  private final static String TAG = EditorSharer.class.getName();
  private final Saver<A> mSaver;

  public EditorSharer(final TileOps tileOps, final String subId) {
    super(tileOps.getTileId(), subId, tileOps.getTitle());

    this.mSaver = new Saver<A>(tileOps, true);
    tileOps.setPublished(subId);
  }


  @Override
  public Runner<A> ctxWork(WorkService<ThreadsService> w) {
    try {
      // The save runs before share, and a failure in either is logged and turned into the sharing
      // error runner.
      this.mSaver.save(w);
      share(w);
    } catch (Throwable e) {
      Log.e(TAG, e);
      return Rtu.workError(TAG, R.string.error_sharing);
    }
    // Success returns no runner, so nothing runs afterwards on the activity.
    return null;
  }
}
