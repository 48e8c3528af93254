/*
 * Plain holder for one widget's layout data: dimension behaviors, match-constraint rules, ratio,
 * baseline, chain settings, four anchors and a private size. Nothing here computes layout. Other
 * code reads and writes the public fields, and the anchors change only through connect and
 * resetAnchors.
 */
package com.torrodor.sec;

/**
 * A laid-out element: size, match-constraint rules, anchors and chain settings. Dimension
 * behaviors: 1 fixed, 3 match constraint.
 */
public class ConstraintWidget {
    public final int[] dimensionBehaviors = new int[2];
    public int matchConstraintDefaultWidth;
    public int matchConstraintDefaultHeight;
    public float matchConstraintPercentWidth;
    public float matchConstraintPercentHeight;
    public float dimensionRatio;
    public boolean hasBaseline;
    public int baselineDistance;
    public int visibility;
    public int horizontalChainStyle;
    public int verticalChainStyle;
    public float horizontalBiasPercent;
    public float verticalBiasPercent;
    public ConstraintWidget parent;
    /**
     * The four anchors are final and created with the widget; connect and resetAnchors change them
     * in place, so references held elsewhere stay valid.
     */
    public final ConstraintAnchor left = new ConstraintAnchor();
    public final ConstraintAnchor top = new ConstraintAnchor();
    public final ConstraintAnchor right = new ConstraintAnchor();
    public final ConstraintAnchor bottom = new ConstraintAnchor();
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Ties anchor, one of this widget's own, to target with the given margin. */
    public void connect(ConstraintAnchor anchor, ConstraintAnchor target, int margin) {
        // Overwrites any earlier target and margin on that anchor; the target's own fields are
        // left untouched, so the tie is recorded on one side only.
        anchor.target = target;
        anchor.margin = margin;
    }

    public void resetAnchors() {
        // Sets all four anchors to no target and a zero margin; size, behaviors and the other
        // settings are kept.
        for (ConstraintAnchor anchor : new ConstraintAnchor[]{left, top, right, bottom}) {
            anchor.target = null;
            anchor.margin = 0;
        }
    }
}
