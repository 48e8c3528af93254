package com.torrodor.sec;

/**
 * Receiver of MessageCallback's messages; lock guards its state.
 */
public class MessageTarget {
    public final Object lock = new Object();
}
