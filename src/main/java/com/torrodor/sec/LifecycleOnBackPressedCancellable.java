package com.torrodor.sec;

import androidx.activity.BackPressedDispatcher;
import androidx.lifecycle.Lifecycle;

/**
 * Keeps a callback in the dispatcher's stack from its creation until cancel(); the owner's
 * lifecycle is not kept.
 */
public final class LifecycleOnBackPressedCancellable {
    private final BackPressedDispatcher dispatcher;
    private final BackPressedCallback callback;

    public LifecycleOnBackPressedCancellable(BackPressedDispatcher dispatcher, Lifecycle lifecycle, BackPressedCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        dispatcher.onBackPressedCallbacks.add(callback);
    }

    public void cancel() {
        dispatcher.onBackPressedCallbacks.remove(callback);
        dispatcher.updateEnabledCallbacks();
    }
}
