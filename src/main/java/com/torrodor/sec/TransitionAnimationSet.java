/*
 * Wraps one animation so that the parent's view transition ends only after the animation has
 * finished or frames stop being requested. Each getTransformation call marks that a frame
 * happened, and when the animation completes it registers run as a one-shot pre-draw listener.
 * run, first posted from the constructor, ends the transition or posts itself again.
 */
package com.torrodor.sec;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import androidx.core.view.OneShotPreDrawListener;

public final class TransitionAnimationSet extends AnimationSet implements Runnable {
    public final ViewGroup parentGroup;
    public final View animatedView;
    /**
     * Set on every frame and cleared by run, so run can tell whether any frame was drawn since its
     * last check.
     */
    public boolean repostPending = true;
    public boolean animationEnded;
    public boolean transitionDone;

    @Override
    public final boolean getTransformation(long time, Transformation t) {
        repostPending = true;
        if (animationEnded) {
            // After the animation finishes, this keeps returning true until the transition has
            // ended, so the view keeps being drawn.
            return !transitionDone;
        }
        if (!super.getTransformation(time, t)) {
            animationEnded = true;
            OneShotPreDrawListener.add(parentGroup, this);
        }
        return true;
    }

    @Override
    public final boolean getTransformation(long time, Transformation t, float scale) {
        repostPending = true;
        if (animationEnded) {
            return !transitionDone;
        }
        if (!super.getTransformation(time, t, scale)) {
            animationEnded = true;
            OneShotPreDrawListener.add(parentGroup, this);
        }
        return true;
    }

    public TransitionAnimationSet(Animation animation, ViewGroup parentGroup, View animatedView) {
        // false means the added animation keeps its own interpolator.
        super(false);
        this.parentGroup = parentGroup;
        this.animatedView = animatedView;
        addAnimation(animation);
        // Posting at once lets run end the transition even if the view is never drawn.
        parentGroup.post(this);
    }

    @Override
    public final void run() {
        // Ends the transition when the animation has finished or no frame came since the last
        // post; otherwise it clears the flag and checks again on the next post.
        if (animationEnded || !repostPending) {
            parentGroup.endViewTransition(animatedView);
            transitionDone = true;
        } else {
            repostPending = false;
            parentGroup.post(this);
        }
    }
}
