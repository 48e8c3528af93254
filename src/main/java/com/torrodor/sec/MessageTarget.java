package com.torrodor.sec;

/**
 * Receiver of MessageCallback's messages; lock guards its state.
 */
public abstract class MessageTarget {
    public final Object lock = new Object();

    /** Handles a what == 0 message's payload; called with lock held. */
    public abstract void handle(Object payload);
}
