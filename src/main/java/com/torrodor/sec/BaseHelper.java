package com.torrodor.sec;

/**
 * A widget that lays out other widgets: the first widgetCount entries of widgets.
 */
public abstract class BaseHelper extends ConstraintWidget {
    public ConstraintWidget[] widgets;
    public int widgetCount;

    public abstract void clearChildren();

    /** Adds this helper's connections for one layout pass; the base adds none. */
    public void layoutGrid(LayoutPass layoutPass) {
    }
}
