/*
 * Sizes child widgets and wires them into constraint chains and grid cells for a helper that lays
 * out other widgets. resolveWidth and resolveHeight pick a child's size on one axis from its
 * match-constraint settings, calling placeChild when a percentage gives a new size. placeChild
 * finds a measurer, fills the shared measureRequest, runs the measurement and copies the results
 * back onto the widget. layoutGrid first runs the base pass, then acts on wrapMode: it either
 * hands work to the referenced helpers or chains the track heads and attaches every other visible
 * grid child to its column and row heads. needsUpdate is cleared at the end of every layoutGrid
 * pass.
 */
package com.torrodor.sec;

import android.view.View;

import java.util.ArrayList;

public final class FlowGridHelper extends BaseHelper {
    public float horizontalBias;
    public int horizontalGap;
    public int verticalGap;
    public boolean needsUpdate;
    public int rowElementCount;
    public int columnElementCount;
    public int maxElementsPerWrap;
    public int gridSize;
    /**
     * Request object reused by every placeChild call; its result fields are overwritten on each
     * measurement and read straight after it.
     */
    public MeasureParams measureRequest = new MeasureParams();
    /**
     * Filled lazily by placeChild from the parent container's measurer when it is still null, then
     * kept for later calls.
     */
    public WidgetMeasurer measurer;
    public ConstraintWidget[] horizontalChains;
    public ConstraintWidget[] verticalChains;
    /**
     * As read in layoutGrid, index 0 holds the number of column tracks and index 1 the number of
     * row tracks.
     */
    public int[] chainSizes;
    /**
     * The first gridSize entries have their anchors reset at the start of each grid pass; they are
     * indexed row by row or column by column depending on orientation.
     */
    public ConstraintWidget[] gridChildren;
    public int orientation;
    public float verticalBias;
    public int firstHorizontalStyle;
    public int firstVerticalStyle;
    public int lastHorizontalStyle;
    public int lastVerticalStyle;
    public int horizontalStyle;
    public int verticalStyle;
    public float firstHorizontalBias;
    public float firstVerticalBias;
    public float lastHorizontalBias;
    public float lastVerticalBias;
    /**
     * Selects the layoutGrid branch: 0 handles only the first referenced helper, 1 handles every
     * one, 2 builds the grid, and any other value does nothing.
     */
    public int wrapMode;
    public ArrayList referencedHelpers;
    public int topMargin;
    public int bottomMargin;
    public int leftMargin;
    public int rightMargin;
    public int startMargin;
    public int endMargin;
    public int measuredWidth;
    public int measuredHeight;

    @Override
    public final void clearChildren() {
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget widget = widgets[i];
        }
    }

    /**
     * Applies only when dimensionBehaviors[1] is 3, branching on matchConstraintDefaultHeight: 0
     * gives 0; 2 gives a percentage of maxWidth, e.g. 0.5 of 400 is 200; 1 gives the current
     * height; 3 gives width times dimensionRatio rounded, e.g. 100 * 1.5 + 0.5 truncates to 150.
     * Any other case returns the current height, and a null widget returns 0.
     */
    public final int resolveWidth(ConstraintWidget widget, int maxWidth) {
        if (widget != null) {
            if (widget.dimensionBehaviors[1] == 3) {
                int widthBehavior = widget.matchConstraintDefaultHeight;
                if (widthBehavior == 0) {
                    return 0;
                }
                if (widthBehavior == 2) {
                    int calculatedWidth = (int) (widget.matchConstraintPercentHeight * maxWidth);
                    if (calculatedWidth != widget.getHeight()) {
                        // The widget is re-measured only when the percentage result differs from
                        // its current height, with behaviour 1 on the second axis and the first
                        // axis left as it is.
                        placeChild(widget.dimensionBehaviors[0], widget.getWidth(), 1, calculatedWidth, widget);
                    }
                    return calculatedWidth;
                }
                if (widthBehavior == 1) {
                    return widget.getHeight();
                }
                if (widthBehavior == 3) {
                    return (int) ((widget.getWidth() * widget.dimensionRatio) + 0.5f);
                }
            }
            return widget.getHeight();
        }
        return 0;
    }

    /**
     * Mirror image of resolveWidth with the axes swapped: it checks dimensionBehaviors[0] and
     * matchConstraintDefaultWidth and falls back to the current width, so 0.25 of 800 gives 200.
     */
    public final int resolveHeight(ConstraintWidget widget, int maxHeight) {
        if (widget != null) {
            if (widget.dimensionBehaviors[0] == 3) {
                int heightBehavior = widget.matchConstraintDefaultWidth;
                if (heightBehavior == 0) {
                    return 0;
                }
                if (heightBehavior == 2) {
                    int calculatedHeight = (int) (widget.matchConstraintPercentWidth * maxHeight);
                    if (calculatedHeight != widget.getWidth()) {
                        // Re-measures with behaviour 1 on the first axis using the new size and
                        // keeps the second axis's behaviour and height.
                        placeChild(1, calculatedHeight, widget.dimensionBehaviors[1], widget.getHeight(), widget);
                    }
                    return calculatedHeight;
                }
                if (heightBehavior == 1) {
                    return widget.getWidth();
                }
                if (heightBehavior == 3) {
                    return (int) ((widget.getHeight() * widget.dimensionRatio) + 0.5f);
                }
            }
            return widget.getWidth();
        }
        return 0;
    }

    /**
     * The loop picks up the parent container's measurer when none is cached. A measurer must be
     * reachable, because measure is called on it unconditionally.
     */
    public final void placeChild(int horizontalConstraint, int width, int verticalConstraint, int height, ConstraintWidget widget) {
        MeasureParams params = this.measureRequest;
        while (true) {
            WidgetMeasurer measurer = this.measurer;
            if (measurer != null) {
                break;
            }
            ConstraintWidget parent = this.parent;
            if (parent == null) break;
            this.measurer = ((ConstraintWidgetContainer) parent).measurer;
        }
        params.horizontalBehavior = horizontalConstraint;
        params.verticalBehavior = verticalConstraint;
        params.horizontalDimension = width;
        params.verticalDimension = height;
        this.measurer.measure(widget, params);
        widget.setWidth(params.measuredWidth);
        widget.setHeight(params.measuredHeight);
        widget.hasBaseline = params.measuredHasBaseline;
        widget.baselineDistance = params.measuredBaseline;
        // The baseline flag that remains is whether the measured baseline is positive, so a
        // baseline of 0 leaves hasBaseline false.
        widget.hasBaseline = params.measuredBaseline > 0;
    }

    @Override
    public final void layoutGrid(LayoutPass layoutPass) {
        ArrayList currentHelpers = this.referencedHelpers;
        // The base pass runs before any constraints are added here. The layout direction comes
        // from the parent container and is false when there is no parent.
        super.layoutGrid(layoutPass);
        ConstraintWidget constraintWidget = this.parent;
        boolean isRtl = constraintWidget != null && ((ConstraintWidgetContainer) constraintWidget).isRtl;
        switch (this.wrapMode) {
            case 0:
                // Only the first helper is handled, at index 0, and it is flagged as the last one.
                if (currentHelpers.size() > 0) {
                    ((HelperWidget) currentHelpers.get(0)).applyConstraints(0, isRtl, true);
                }
                break;
            case 1:
                int size = currentHelpers.size();
                for (int i = 0; i < size; i++) {
                    HelperWidget helper = (HelperWidget) currentHelpers.get(i);
                    // Each helper gets its own index, and only the final one is flagged as last.
                    helper.applyConstraints(i, isRtl, i == size - 1);
                }
                break;
            case 2:
                // The grid is wired only when all three arrays exist; otherwise nothing changes
                // apart from clearing needsUpdate.
                if (this.chainSizes != null && this.horizontalChains != null && this.verticalChains != null) {
                    for (int i = 0; i < gridSize; i++) {
                        // Clearing earlier connections first stops links from a previous pass from
                        // surviving alongside the new ones.
                        gridChildren[i].resetAnchors();
                    }
                    int[] chainDimensions = this.chainSizes;
                    int numTracks0 = chainDimensions[0];
                    int numTracks1 = chainDimensions[1];
                    ConstraintWidget prevChild = null;
                    // Chains the column heads from left to right. In right-to-left layouts the
                    // array is read backwards, so with 3 tracks i = 0 takes index 2. The first and
                    // last checks use array positions, not visible positions. Null and GONE heads
                    // are skipped, so prevChild stays on the last visible head.
                    for (int i = 0; i < numTracks0; i++) {
                        ConstraintWidget child = horizontalChains[isRtl ? (numTracks0 - i) - 1 : i];
                        if (child != null) {
                            ConstraintAnchor anchorLeft = child.left;
                            if (child.visibility != View.GONE) {
                                if (i == 0) {
                                    child.connect(anchorLeft, this.left, startMargin);
                                    child.horizontalChainStyle = this.firstHorizontalStyle;
                                    child.horizontalBiasPercent = this.firstHorizontalBias;
                                }
                                if (i == numTracks0 - 1) {
                                    child.connect(child.right, this.right, this.endMargin);
                                }
                                if (i > 0) {
                                    // Linking both ways at horizontalGap makes consecutive heads
                                    // form a chain, with the first head carrying the style and
                                    // bias.
                                    child.connect(anchorLeft, prevChild.right, this.horizontalGap);
                                    prevChild.connect(prevChild.right, anchorLeft, 0);
                                }
                                prevChild = child;
                            }
                        }
                    }
                    // Chains the row heads from top to bottom in the same way with topMargin,
                    // bottomMargin and verticalGap. No reversal is applied here.
                    for (int i = 0; i < numTracks1; i++) {
                        ConstraintWidget child = verticalChains[i];
                        if (child != null) {
                            ConstraintAnchor anchorTop = child.top;
                            if (child.visibility != View.GONE) {
                                if (i == 0) {
                                    child.connect(anchorTop, this.top, this.topMargin);
                                    child.verticalChainStyle = this.firstVerticalStyle;
                                    child.verticalBiasPercent = this.firstVerticalBias;
                                }
                                if (i == numTracks1 - 1) {
                                    child.connect(child.bottom, this.bottom, this.bottomMargin);
                                }
                                if (i > 0) {
                                    child.connect(anchorTop, prevChild.bottom, this.verticalGap);
                                    prevChild.connect(prevChild.bottom, anchorTop, 0);
                                }
                                prevChild = child;
                            }
                        }
                    }
                    for (int col = 0; col < numTracks0; col++) {
                        for (int row = 0; row < numTracks1; row++) {
                            // Row-major by default and column-major when orientation is 1. With 3
                            // columns and 2 rows, col 1 and row 1 give 1 * 3 + 1 = 4, or 1 * 2 + 1
                            // = 3 when column-major.
                            int gridIndex = (row * numTracks0) + col;
                            if (this.orientation == 1) {
                                gridIndex = (col * numTracks1) + row;
                            }
                            // Indices past the end of gridChildren are skipped, so a partly filled
                            // last track leaves its cells empty.
                            if (gridIndex < gridChildren.length) {
                                ConstraintWidget child = gridChildren[gridIndex];
                                if (child != null && child.visibility != View.GONE) {
                                    ConstraintWidget chainHead0 = horizontalChains[col];
                                    ConstraintWidget chainHead1 = verticalChains[row];
                                    // Each non-head child is pinned with zero margin to the edges
                                    // of its column head and row head, so it takes their position.
                                    // The column head is read by unreversed col even in
                                    // right-to-left layouts.
                                    if (child != chainHead0) {
                                        child.connect(child.left, chainHead0.left, 0);
                                        child.connect(child.right, chainHead0.right, 0);
                                    }
                                    if (child != chainHead1) {
                                        child.connect(child.top, chainHead1.top, 0);
                                        child.connect(child.bottom, chainHead1.bottom, 0);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            default:
                break;
        }
        this.needsUpdate = false;
    }
}
