/*
 * Lets the user drag this layout's children with a floating image. A touch down in the left
 * quarter turns on drag mode, and the touched child is copied into a translucent window added
 * through WindowManager. Each move repositions that window and asks the drag listener whether to
 * go on. Any other action either reports a drop or aborts through the drop listener. Scroll deltas
 * from onScrollChanged correct touch coordinates, and the offset reporter plus the height from
 * onViewableChanged decide whether the release point is in view. Size and layout changes are
 * passed on to optional listeners.
 */
package com.zenrenex.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.zenrenex.ui.LayoutChangeListener;
import com.zenrenex.ui.OffsetReporter;
import com.zenrenex.ui.OnScrollChangedListener;
import com.zenrenex.ui.SizeChangedListener;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

public class DnDLinearLayout extends LinearLayout implements OnScrollChangedListener {
    GestureDetector mGestureDetector;
    DragListener mDragListener;
    DropListener mDropListener;
    RemoveListener mRemoveListener;
    int mStartPosition;
    int mEndPosition;
    ImageView mDragView;
    private OffsetReporter mOffsetReporter;
    boolean mDragMode;
    /**
     * Returned by pointToPosition when no child's hit rect contains the point.
     */
    public static final int INVALID_POSITION = -1;
    private static final String TAG = "zenrenex.com.DnDLinearLayout";

    public DnDLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setDropListener(DropListener l, OffsetReporter or) {
        mDropListener = l;
        mOffsetReporter = or;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }


    /**
     * Set by outside code; pointToPosition subtracts it, and callers add it back to get a child
     * index.
     */
    private int firstVis = 0;
    public int getFirstVisiblePosition() {
        return firstVis;
    }

    public void setFirstVisiblePosition(int pos) {
        firstVis = pos;
    }

    /**
     * Holds the top value passed to onViewableChanged; inView uses it as the visible height.
     */
    private int visHeight = 0;
    public int visibleHeight() { return visHeight; }

    public void scrollToBottom() {
        getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
    }
    /**
     * The parent must be a ScrollView, or the cast throws ClassCastException.
     */
    public ScrollView getScrollView() {
        return (ScrollView)getParent();
    }
    /**
     * Needs the offset reporter passed to setDropListener. The x value is ignored; y is shifted by
     * the reported vertical offset and must fall in 0 to visHeight. For example, an offset of 100,
     * visHeight 400 and y 450 give 350, which is in view.
     */
    public boolean inView(int x, int y) {
        Ii<Integer, Integer> off = mOffsetReporter.getOffSet();
        y -= off.snd();
        Log.v(TAG, "pointToPosition y: " + y + " visHeight: " + visibleHeight());
        return y >= 0 && y < visibleHeight();
    }
    /**
     * Checks children from last to first, so where hit rects overlap the later child wins.
     */
    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();

        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return i - getFirstVisiblePosition();
            }
        }
        return INVALID_POSITION;
    }

    private OnTouchListener onTouch = null;

    public void setOnTouchIntercept(OnTouchListener listener) {
        onTouch = listener;
    }
    public void removeOnTouchIntercept() {
        onTouch = null;
    }

    /**
     * The listener sees every event, but returning false never takes the gesture away from the
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (onTouch != null) {
            onTouch.onTouch(this, e);
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Both coordinates are reduced by the scroll that has built up since the last gesture
        // ended.
        final int x = ((int) ev.getX()) - xScrollDelta;
        final int y = ((int) ev.getY()) - yScrollDelta;

        final int globalY = (int)ev.getRawY();
        final int lclY = globalY - yScrollDelta;

        Log.v(TAG, "onTouchEvent. y: " + ev.getY());

        // Drag mode starts only on a down in the leftmost quarter and stays on until a drop or
        // abort, so later moves go through the drag path.
        if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4) {
            mDragMode = true;
        }

        if (!mDragMode) {
            Log.v(TAG, "calling super.onTouchEvent");
            return super.onTouchEvent(ev);
        }


        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting, so it does not scroll the content during the
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mStartPosition = pointToPosition(x, y);
                if (mStartPosition != INVALID_POSITION) {
                    Log.v(TAG, "onTouchEvent. drag action down");
                    int mItemPosition = mStartPosition
                            + getFirstVisiblePosition();

                    // lclY minus y equals raw y minus local y, which is this layout's top on
                    // screen; adding the child's top places the floating image over the child.
                    int y0 = lclY - y;
                    int y1 = getChildAt(mItemPosition).getTop();
                    int yy = y0 + y1;
                    if (!startDrag(mItemPosition, mStartPosition, yy)) {
                        mDragMode = false;
                        break;
                    }

                    // The finger's distance below the child's top, kept so the image stays at the
                    // same grab point as the finger moves.
                    childYOff = globalY - yy;
                    if (!drag(0, globalY - childYOff, globalY, mStartPosition,
                            pointToPosition(Math.round(ev.getX()), Math.round(ev.getY()))))
                    {
                        Log.v(TAG, "onTouchEvent. ACTION_DOWN. drag returned false. aborting");
                        abort();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v(TAG, "onTouchEvent. drag action move");
                if (!drag(0, globalY - childYOff, globalY, mStartPosition,
                        pointToPosition(Math.round(ev.getX()), Math.round(ev.getY()))))
                {
                    Log.v(TAG, "onTouchEvent. ACTION_MOVE. drag returned false. aborting");
                    abort();
                }


                break;

            default:
                // Any other action (up, cancel, ...) ends the drag: drop if over a valid target, else abort
                Log.v(TAG, "cancel drag: " + action);
                // Deltas are cleared so the next gesture starts from zero.
                yScrollDelta = xScrollDelta = 0;
                mEndPosition = pointToPosition(Math.round(ev.getX()), Math.round(ev.getY()));
                boolean inV = inView((int)ev.getX(), (int)ev.getY());
                // A drop needs a drop listener, valid start and end positions, and a release
                // inside the visible region.
                if (mDropListener != null && mStartPosition != INVALID_POSITION && mEndPosition != INVALID_POSITION
                     && inV) {
                    mDragMode = false;
                    // The window position is read before stopDrag removes the drag view and clears
                    // it; it is passed to onDrop as the drop point.
                    WindowManager.LayoutParams myParms = (WindowManager.LayoutParams)mDragView.getLayoutParams();
                    int x0 = myParms.x;
                    int y0 = myParms.y;
                    int wid = myParms.width;
                    int hei = myParms.height;
                    stopDrag(mStartPosition + getFirstVisiblePosition());
                    mDropListener.onDrop(mStartPosition, mEndPosition, x0, y0);
                }
                else {
                    abort();
                }

                break;
        }

        return true;
    }

    public boolean isDragging() {
        return mDragMode;
    }

    /**
     * Uses mDropListener without a null check, so any abort needs setDropListener to have been
     * called.
     */
    private void abort() {
        mDragMode = false;
        stopDrag(mStartPosition + getFirstVisiblePosition());
        mDropListener.onAbort(mStartPosition, mEndPosition);
    }

    private int childYOff = 0;

    // Move the drag view
    private boolean drag(int x, int y, int rawy, int startPos, int curPos) {
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y;
            Log.v(TAG, "drag" + ". yScrollDelta: " + yScrollDelta + " y: " + rawy + " layout: " + layoutParams.y);
            WindowManager mWindowManager = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(mDragView, layoutParams);

            if (mDragListener != null) {
                boolean didSomething = mDragListener.onDrag(x, rawy, startPos, curPos);
                if (! didSomething) {
                    Log.v(TAG, "drag. aborting");
                }
                return didSomething;
            }
        }
        return true;
    }


    // Enable the drag view for dragging
    private boolean startDrag(int itemIndex, int startPos, int y)  {
        stopDrag(itemIndex);

        // Return the view corresponding to the item at its child index
        View item = getChildAt(itemIndex);
        if (item == null)
            return false;

        if (mDragListener != null && !mDragListener.onStartDrag(item, startPos)) {
            return false;
        }

        item.setDrawingCacheEnabled(true);
        Bitmap bm = item.getDrawingCache();

        if (bm == null) {
            Log.i(TAG, "startDrag. started drag over term");
            // don't start a drag over a term.
            return false;
        }

        // The floating image shows a bitmap made from the child's drawing cache.
        Bitmap b = Bitmap.createBitmap(bm);

        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP;
        mWindowParams.x = 0;
        mWindowParams.y = y;

        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // The window cannot take focus or touches, so events keep coming to this layout. It may be
        // placed anywhere on screen, and it keeps the screen on while it is shown.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(b);

        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // 150 out of 255 makes the image partly see-through.
        v.setAlpha(150);
        mWindowManager.addView(v, mWindowParams);
        mDragView = v;

        return true;
    }

    // Remove the drag view
    private void stopDrag(int itemIndex) {
        // The listener hears about the stop before the window is removed. Setting mDragView to
        // null makes repeated calls do nothing.
        if (mDragView != null) {
            if (mDragListener != null)
                mDragListener.onStopDrag(getChildAt(itemIndex));
            mDragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }

    private int xScrollDelta = 0;
    private int yScrollDelta = 0;
    @Override
    public void onScrollChanged(Ii<Integer, Integer> offset) {
        // Offsets add up over calls until the end of a gesture sets them back to zero.
        xScrollDelta += offset.fst();
        yScrollDelta += offset.snd();
    }

    @Override
    public void onViewableChanged(int animationStatus, int top, int firstPosition, int lastPosition) {
        visHeight = top;
    }

    private int height = 0;
    public int height() {
        return height;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v(TAG, "DndLinearLayout.onSizeChanged. " + h + " oldh: " + oldh);
        // Cached for height().
        height = h;
        if (sizeListener != null) sizeListener.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSizeChangedListener(SizeChangedListener listener) {
        sizeListener = listener;
    }

    private SizeChangedListener sizeListener = null;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            // Only the new bounds are passed; the old bounds are given as zeros.
            layoutListener.onLayoutChange(this, left, top, right, bottom, 0, 0, 0, 0);
        }
    }

    public void setLayoutChangeListener(LayoutChangeListener listener) {
        layoutListener = listener;
    }

    private LayoutChangeListener layoutListener = null;


}
