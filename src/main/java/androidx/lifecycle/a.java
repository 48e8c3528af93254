package androidx.lifecycle;

import com.torrodor.sec.LifecycleState;

/**
 * Lifecycle of an owner; c is its current state (null until one is set).
 */
public final class a {
    public LifecycleState c;
}
