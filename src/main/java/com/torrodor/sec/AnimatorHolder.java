/*
 * Plain mutable record grouping a running animator with its window, view, tag, helper and
 * transition snapshot.
 */
package com.torrodor.sec;

import android.animation.Animator;
import android.view.View;
import android.view.WindowId;

public final class AnimatorHolder {
    public Animator animator;
    public WindowId windowId;
    public TransitionHelper helper;
    public TransitionSnapshot transition;
    public String tag;
    public View view;
}
