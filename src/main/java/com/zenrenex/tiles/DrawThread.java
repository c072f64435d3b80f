/*
 * Runs a redraw loop for a surface. Each pass waits on the strokes object until its pending flag
 * is set, clears the flag, then locks the canvas, calls drawMe and posts the frame. After
 * setRunning(false), the loop exits at its next check. A thread blocked in wait leaves only after
 * a notify on the strokes object or an interrupt.
 */
package com.zenrenex.tiles;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.zenrenex.util.Log;

public class DrawThread extends Thread {

  private static final String TAG = DrawThread.class.getName();
  /**
   * Volatile so that a setRunning call from another thread is seen by the loop.
   */
  private volatile boolean mRunning = false;
  private SurfaceHolder mHolder = null;
  private final TileOps mPic;
  private final StrokeOps mStrokes;
  private final DrawMe mView;

  public DrawThread(SurfaceHolder holder, TileOps pic, DrawMe view) {

    mHolder = holder;
    mPic = pic;
    mStrokes = pic.getStrokes();
    mView = view;
  }

  public void setRunning(boolean running) {
    mRunning = running;
  }

  @Override
  public void run() {

    Log.i(TAG, "run. start&. pic: "+mPic.toString());
    while (mRunning) {

      try {

        if (mRunning) {
          synchronized (mStrokes) {
            // If pending is already set, the wait is skipped. A redraw requested while the last
            // frame was drawing therefore still produces a frame.
            if (!isPending()) {
              mStrokes.wait();
            }
            // Cleared before drawing, so changes made during the draw raise the flag again for the
            // next pass.
            setPending(false);
          }
        }

        Canvas c = null; try {
          // lockCanvas returns null when the surface is not available; that frame is then skipped.
          c = mHolder.lockCanvas();

          if (mPic != null && c != null) {
            mView.drawMe(c);
          }

        } finally {
          // do this in a finally so that if an exception is thrown
          // during the above, we don't leave the Surface in an
          // inconsistent state
          if (c != null) {
            mHolder.unlockCanvasAndPost(c );
          }
        }
      } catch (InterruptedException e) {
        // The interrupt is only logged. The loop then rechecks mRunning, which ends it if running
        // was cleared.
        Log.e(TAG, e);
      }
    }
    Log.i(TAG, "run. quitting&. pic: "+mPic.toString());
  }

  private void setPending(boolean pending) {
    synchronized (mStrokes) {
      mStrokes.setPending(pending);
    }
  }

  private boolean isPending() {
    synchronized (mStrokes) {
      return mStrokes.isPending();
    }
  }
}
