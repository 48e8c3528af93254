package com.torrodor.sec;

/**
 * Parent of widgets: measures them through measurer and lays them out right to left when isRtl.
 */
public final class ConstraintWidgetContainer extends ConstraintWidget {
    public WidgetMeasurer measurer;
    public boolean isRtl;
}
