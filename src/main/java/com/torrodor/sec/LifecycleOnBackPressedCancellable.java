package com.torrodor.sec;

/**
 * Keeps a callback in the dispatcher's stack from its creation until cancel(); the owner's
 * lifecycle is not kept.
 */
public final class LifecycleOnBackPressedCancellable {
    private final androidx.activity.a dispatcher;
    private final kg callback;

    public LifecycleOnBackPressedCancellable(androidx.activity.a dispatcher, androidx.lifecycle.a lifecycle, kg callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        dispatcher.b.add(callback);
    }

    public void cancel() {
        dispatcher.b.remove(callback);
        dispatcher.d();
    }
}
