/*
 * Immutable holder of a single boolean value, set at construction.
 */
package com.torrodor.sec;

public final class EnabledFlag {
    public final boolean enabled;

    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
