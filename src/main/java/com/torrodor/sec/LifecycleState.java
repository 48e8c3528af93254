package com.torrodor.sec;

public enum LifecycleState {
    DESTROYED
}
