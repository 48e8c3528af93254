package com.torrodor.sec;

import androidx.activity.BackPressedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A callback's enabledChangedCallback: makes the dispatcher re-check its enabled callbacks.
 * Action 0 is the only kind.
 */
public final class EnabledChangedCallbackAdapter implements Function0<Unit> {
    private final BackPressedDispatcher dispatcher;

    public EnabledChangedCallbackAdapter(int action, BackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Unit invoke() {
        dispatcher.updateEnabledCallbacks();
        return Unit.INSTANCE;
    }
}
