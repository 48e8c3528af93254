/*
 * Ordered list of back callbacks. add appends at the end, so a backward walk that starts at size
 * visits the newest callback first.
 */
package com.torrodor.sec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Callbacks in the order they were added; size is their count.
 */
public final class CallbackStack implements Iterable<BackPressedCallback> {
    /**
     * Set to the list's length after every add and remove; callers pass it to listIterator to
     * start at the end.
     */
    public int size;
    private final ArrayList<BackPressedCallback> callbacks = new ArrayList<>();

    public void add(BackPressedCallback callback) {
        callbacks.add(callback);
        size = callbacks.size();
    }

    public void remove(BackPressedCallback callback) {
        // Removes only the first equal entry; removing an absent callback leaves both the list and
        // size unchanged.
        callbacks.remove(callback);
        size = callbacks.size();
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public Iterator<BackPressedCallback> iterator() {
        // The iterator is the backing list's own, so calling add or remove while it is in use
        // makes its next step throw ConcurrentModificationException.
        return callbacks.iterator();
    }

    public ListIterator<BackPressedCallback> listIterator(int index) {
        return callbacks.listIterator(index);
    }
}
