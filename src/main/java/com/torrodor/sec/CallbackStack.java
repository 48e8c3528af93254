package com.torrodor.sec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Callbacks in the order they were added; size is their count.
 */
public final class CallbackStack implements Iterable<kg> {
    public int size;
    private final ArrayList<kg> callbacks = new ArrayList<>();

    public void add(kg callback) {
        callbacks.add(callback);
        size = callbacks.size();
    }

    public void remove(kg callback) {
        callbacks.remove(callback);
        size = callbacks.size();
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public Iterator<kg> iterator() {
        return callbacks.iterator();
    }

    public ListIterator<kg> listIterator(int index) {
        return callbacks.listIterator(index);
    }
}
