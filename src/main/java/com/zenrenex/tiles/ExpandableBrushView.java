/*
 * A brush view that switches between a raised, button-like look and a flat look. It is clickable
 * exactly when calcCenter returns true. A touch down on the clickable view broadcasts SHOW
 * locally, and any touch up broadcasts HIDE, so listeners can show or hide something while the
 * view is held.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public class ExpandableBrushView extends BrushView {

  private static final String TAG = ExpandableBrushView.class.getName();
  /**
   * Converted to pixels with dp2Pixels before it is applied as elevation.
   */
  private static final int ELEVATION = 10; // dp

  public static final String HIDE = TAG+".hide";
  public static final String SHOW = TAG+".show";
  public static final String OPACITY = TAG+".opacity";
  public static final String BRUSH_SIZE = TAG+".brush_size";
  public static final String COLOUR_ID = TAG+".colour_id";


  private final Context mCtx;

  private Drawable mButtonBg;
  private Drawable mViewBg;

  public ExpandableBrushView(Context ctx) {
    super(ctx);
    this.mCtx = ctx;
    // Borrows a new ImageButton's background as the clickable look. mViewBg keeps the view's own
    // background for the flat state.
    mButtonBg = new ImageButton(ctx).getBackground();
    mViewBg = this.getBackground();
  }

  @Override
  public void setClickable(boolean clickable) {
    // A repeat call with the current state does nothing, so each calcCenter call reapplies the
    // styling only when the state flips.
    if (clickable != this.isClickable()) {
      if (clickable) {
        // setElevation exists only from API 21, so older devices get just the background change.
        if (Build.VERSION.SDK_INT >= 21) {
          this.setElevation(Rtu.dp2Pixels(mCtx, ELEVATION));
        }
        this.setFocusable(true);
        this.setFocusableInTouchMode(false);
        super.setClickable(true);
        this.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.i(TAG, "onClick");
          }
        });
        this.setBackgroundDrawable(mButtonBg);
      } else {
        if (Build.VERSION.SDK_INT >= 21) {
          this.setBackgroundColor(getResources().getColor(R.color.transparent));
          this.setElevation(0);
        }
        this.setFocusable(false);
        this.setOnClickListener(null);
        super.setClickable(false);
        this.setBackgroundDrawable(mViewBg);
      }
    }
  }
  @Override
  protected boolean calcCenter() {
    boolean ret = super.calcCenter();
    // Each centre recalculation sets clickability from its result, for example false gives the
    // flat, non-clickable look.
    setClickable(ret);
    return ret;
  }

  // Listen for fg touches and emit them locally
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // The result of super is ignored. Returning true keeps this view receiving the rest of the
    // gesture after ACTION_DOWN.
    super.onTouchEvent(motionEvent);
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (isClickable()) {
          emitShow();
        }
        break;
      case MotionEvent.ACTION_UP:
        // HIDE is sent on every touch up, even when no SHOW was sent because the view was not
        // clickable.
        emitHide();
    }
    return true;
  }

  public void emitHide() {
    Intent intent = new Intent(HIDE);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }


  public void emitShow() {
    Intent intent = new Intent(SHOW);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

}
