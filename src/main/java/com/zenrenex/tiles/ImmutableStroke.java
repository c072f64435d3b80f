/*
 * Read-only view of a stroke point: position, order, flags, colour, brush settings, control points
 * and the checks for where it falls in a stroke.
 */
package com.zenrenex.tiles;

/**
 * Interface whereby all methods are accessors.
 */
public interface ImmutableStroke {
    int getX();
    int getY();
    int getOrd();
    int getFlags();
    Colour getColour();
    int getOB();

    float getXF();
    float getYF();

    float getXCtrl();
    float getYCtrl();
    int getXYCtrls();

    int getXCtrlFixed();
    int getYCtrlFixed();

    int getBrushSize();
    int getOpacity();

    int getScale();

    boolean isMidStroke();
    boolean isStartStroke();
    boolean isLastStroke();
    boolean isNOP();
}
