package com.torrodor.sec;

/**
 * A measure request (behaviors and dimensions) and the measurer's answer (measured fields).
 */
public final class MeasureParams {
    public int horizontalBehavior;
    public int verticalBehavior;
    public int horizontalDimension;
    public int verticalDimension;
    public int measuredWidth;
    public int measuredHeight;
    public boolean measuredHasBaseline;
    public int measuredBaseline;
}
