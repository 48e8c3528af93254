package com.torrodor.sec;

import java.util.WeakHashMap;

/**
 * Per-view data kept without holding the views.
 */
public final class ViewSupport {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
