package com.torrodor.sec;

import android.window.BackEvent;

import java.util.ListIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Back-gesture event handlers of the dispatcher: n = 0 started, 1 progressed.
 */
public final class BackEventAdapter implements Function1<BackEvent, Unit> {
    private final androidx.activity.a dispatcher;
    private final int n;

    public BackEventAdapter(androidx.activity.a dispatcher, int n) {
        this.dispatcher = dispatcher;
        this.n = n;
    }

    @Override
    public Unit invoke(BackEvent backEvent) {
        switch (n) {
            case 0:
                // The gesture goes to the last enabled callback, recorded as in progress in c.
                dispatcher.c = null;
                ListIterator<kg> iterator = dispatcher.b.listIterator(dispatcher.b.size);
                while (iterator.hasPrevious() && dispatcher.c == null) {
                    kg callback = iterator.previous();
                    if (callback.enabled) {
                        dispatcher.c = callback;
                    }
                }
                break;
            default:
                // kg has no progress handler: nothing to update.
                break;
        }
        return Unit.INSTANCE;
    }
}
