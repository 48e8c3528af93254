package com.torrodor.sec;

import android.view.ViewGroup;

/**
 * Layout params of a guideline: its distance from the start or end, or a share of the parent.
 */
public final class GuidelineLayoutParams extends ViewGroup.LayoutParams {
    public int guideBegin;
    public int guideEnd;
    public float guidePercent;

    public GuidelineLayoutParams(int width, int height) {
        super(width, height);
    }
}
