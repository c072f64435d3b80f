/*
 * Declares the drawing operations shared by the Canvas, native and file-writing engines. It is
 * generic over the target that render and blot receive.
 */
package com.zenrenex.tiles.render;

import com.zenrenex.util.Ii;

public interface RenderEngine<C> {
    public void moveTo(float pX, float pY);
    public void quadTo(float pCtrlX, float pCtrlY, float pX, float pY);
    public void render(C pCanvas);
    public void setStrokeWidth(float pWidth, float pBlur);
    public Ii<Float, Float> getStrokeWidth();
    public int getCol();
    public void setCol(int pCol);
    public void blot(C pCanvas, float pX, float pY);
    public void destroy();
    public Ii<Integer, Integer> getDims();
}
