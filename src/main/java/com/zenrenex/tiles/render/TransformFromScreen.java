/*
 * Maps screen coordinates to content coordinates through a pan offset and a magnification, and
 * keeps pan and zoom within limits. The magnification never falls below the factor at which the
 * whole bounds fit on screen. The offset is clamped first so it never goes above zero, then so the
 * content's far edge stays at or beyond the screen's far edge, and the second clamp wins if the
 * two conflict. panAndScale applies the zoom first and clamps the pan against the new
 * magnification.
 */
package com.zenrenex.tiles.render;

import com.zenrenex.util.Log;

public class TransformFromScreen {
    private static final String TAG = TransformFromScreen.class.getName();

    private final Vector2D mScreenDims;
    private final Vector2D mBounds;
    private final float mMinMag;
    private Vector2D mOffset;
    private float mMagnifier;

    /* only valid as long as bounds and screen aren't changed */

    public TransformFromScreen(Vector2D pScreenDims, Vector2D pBounds) {
        // With a 1080x1920 screen and 540x480 bounds the minimum is min(2, 4) = 2. The transform
        // starts at that magnification with a zero offset.
        mScreenDims = pScreenDims;
        mBounds = pBounds;
        mMinMag = minMag(pScreenDims, pBounds);
        setTransforms(new Vector2D(0.f, 0.f), mMinMag);
    }

    public static float minMag(Vector2D pScreenDims, Vector2D pBounds) {
        return Math.min(pScreenDims.x() / pBounds.x(),
                pScreenDims.y() / pBounds.y());
    }

    private void setTransforms(Vector2D pOffset, float pMagnifier) {
        mOffset = pOffset;
        mMagnifier = pMagnifier;
    }

    public Vector2D offset() {
        return mOffset;
    }

    public float capMagFactor(float pNewMagnifier) {
        // A floor: any requested magnification below the fit-to-screen factor is raised to it.
        return Math.max(pNewMagnifier, mMinMag);
    }

    public float minMagFactor() {
        return mMinMag;
    }

    private Vector2D checkPanBounds(Vector2D pDelta, float pNewMag) {
        Log.i(TAG, "pDelta: " + pDelta.x() + "," + pDelta.y() + " pNewMag: " + pNewMag);
        Vector2D newDelta = pDelta;
        {
            // With offset (-50, 0) and delta (80, -10) the new x would be 30, so the x delta
            // becomes 50 and the offset's x ends at 0.
            Vector2D newOffset = pDelta.add(mOffset);
            if (newOffset.x() > 0 || newOffset.y() > 0) {
                float xNew = newOffset.x() > 0 ? -mOffset.x() : pDelta.x();
                float yNew = newOffset.y() > 0 ? -mOffset.y() : pDelta.y();
                newDelta = new Vector2D(xNew, yNew);
                Log.i(TAG, "offset>0 newDelta: " + newDelta.x() + "," + newDelta.y());
            }
        }
        {
            Vector2D newOffset = newDelta.add(mOffset);
            Vector2D bounds = mBounds.mult(pNewMag);
            Vector2D min = mScreenDims.sub(bounds);
            // With screen width 1080, bounds 540 and magnification 3, min x is 1080 - 1620 = -540.
            // From offset -500, a delta of -100 becomes -40, so the offset stops at -540.
            if (newOffset.x() < min.x() || newOffset.y() < min.y()) {
                float xNew = newOffset.x() < min.x() ? min.x() - mOffset.x() : newDelta.x();
                float yNew = newOffset.y() < min.y() ? min.y() - mOffset.y() : newDelta.y();
                newDelta = new Vector2D(xNew, yNew);
                Log.i(TAG, "offset>min newDelta: " + newDelta.x() + "," + newDelta.y() + " min: " + min.x() + "," + min.y());
            }
        }
        return newDelta;
    }

    public TransformFromScreen copy() {
        // The copy uses the same Vector2D objects for the screen, bounds and offset, then
        // overwrites its default transform with this one's.
        TransformFromScreen lCopy = new TransformFromScreen(mScreenDims, mBounds);
        lCopy.setTransforms(mOffset, mMagnifier);
        return lCopy;
    }

    public TransformFromScreen template() {
        // A new transform on the same screen and bounds, reset to zero offset and minimum
        // magnification.
        return new TransformFromScreen(mScreenDims, mBounds);
    }

    public void panAndScale(Vector2D pDelta, float pMagFactor) {
        mMagnifier = capMagFactor(mMagnifier * pMagFactor);
        mOffset = mOffset.add(checkPanBounds(pDelta, mMagnifier));
    }

    public float fromScreenX(float pScreenX) {
        // With offset -100 and magnification 2, screen x 300 maps to (300 + 100) / 2 = 200.
        return (pScreenX - mOffset.x()) / mMagnifier;
    }

    public float fromScreenY(float pScreenY) {
        return (pScreenY - mOffset.y()) / mMagnifier;
    }

    public float magFactor() {
        return mMagnifier;
    }
}
