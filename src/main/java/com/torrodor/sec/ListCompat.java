package com.torrodor.sec;

import java.util.LinkedHashSet;

/**
 * Ordered set: merging lists into it keeps each element once.
 */
public final class ListCompat<E> extends LinkedHashSet<E> {
    public ListCompat(int capacity) {
        super(capacity);
    }
}
