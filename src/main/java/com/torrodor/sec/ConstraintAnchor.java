package com.torrodor.sec;

/**
 * One side of a widget; connect() records the anchor it is tied to and the margin.
 */
public final class ConstraintAnchor {
    public ConstraintAnchor target;
    public int margin;
}
