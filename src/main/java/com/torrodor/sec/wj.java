package com.torrodor.sec;

/**
 * Owner of a lifecycle.
 */
public interface wj {
    androidx.lifecycle.a getLifecycle();
}
