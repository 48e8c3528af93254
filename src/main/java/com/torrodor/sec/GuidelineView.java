/*
 * A view that is always GONE, measures 0 by 0 and draws nothing. Its only role is to carry a
 * guideline position in its layout params, which each setter changes and then reapplies.
 */
package com.torrodor.sec;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Invisible, zero-sized view that carries a layout guideline.
 */
public final class GuidelineView extends View {
    public GuidelineView(Context context) {
        super(context);
        // Calls the superclass directly because this class's own setVisibility override ignores
        // every call.
        super.setVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Guidelines should always be GONE
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Don't draw guideline
    }

    public void setGuidelineBegin(int margin) {
        // The layout params must be GuidelineLayoutParams, otherwise the cast throws. Setting them
        // again requests a new layout with the changed value.
        GuidelineLayoutParams params = (GuidelineLayoutParams) getLayoutParams();
        params.guideBegin = margin;
        setLayoutParams(params);
    }
    
    public void setGuidelineEnd(int margin) {
        GuidelineLayoutParams params = (GuidelineLayoutParams) getLayoutParams();
        params.guideEnd = margin;
        setLayoutParams(params);
    }

    public void setGuidelinePercent(float percent) {
        GuidelineLayoutParams params = (GuidelineLayoutParams) getLayoutParams();
        params.guidePercent = percent;
        setLayoutParams(params);
    }
}
