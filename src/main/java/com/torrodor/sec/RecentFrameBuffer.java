package com.torrodor.sec;

/**
 * Room for the most recent frames, up to capacity.
 */
public final class RecentFrameBuffer {
    public final int capacity;

    public RecentFrameBuffer(int capacity) {
        this.capacity = capacity;
    }
}
