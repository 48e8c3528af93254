package com.torrodor.sec;

import androidx.activity.BackPressedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Back handlers of the dispatcher: action 0 invoked, 1 cancelled (API 34+), 2 invoked (API 33).
 */
public final class BackInvokedAdapter implements Function0<Unit> {
    private final int action;
    private final BackPressedDispatcher dispatcher;

    public BackInvokedAdapter(int action, BackPressedDispatcher dispatcher) {
        this.action = action;
        this.dispatcher = dispatcher;
    }

    @Override
    public Unit invoke() {
        switch (action) {
            case 1:
                // A cancelled gesture leaves no callback in progress.
                dispatcher.inProgressCallback = null;
                break;
            default:
                dispatcher.onBackPressed();
                break;
        }
        return Unit.INSTANCE;
    }
}
