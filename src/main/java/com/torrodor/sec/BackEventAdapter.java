package com.torrodor.sec;

import android.window.BackEvent;

import androidx.activity.BackPressedDispatcher;

import java.util.ListIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Back-gesture event handlers of the dispatcher: action 0 started, 1 progressed.
 */
public final class BackEventAdapter implements Function1<BackEvent, Unit> {
    private final BackPressedDispatcher dispatcher;
    private final int action;

    public BackEventAdapter(BackPressedDispatcher dispatcher, int action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }

    @Override
    public Unit invoke(BackEvent backEvent) {
        switch (action) {
            case 0:
                // The gesture goes to the last enabled callback, recorded as in progress in
                // inProgressCallback.
                dispatcher.inProgressCallback = null;
                ListIterator<BackPressedCallback> iterator = dispatcher.onBackPressedCallbacks.listIterator(dispatcher.onBackPressedCallbacks.size);
                while (iterator.hasPrevious() && dispatcher.inProgressCallback == null) {
                    BackPressedCallback callback = iterator.previous();
                    if (callback.enabled) {
                        dispatcher.inProgressCallback = callback;
                    }
                }
                break;
            default:
                // BackPressedCallback has no progress handler: nothing to update.
                break;
        }
        return Unit.INSTANCE;
    }
}
