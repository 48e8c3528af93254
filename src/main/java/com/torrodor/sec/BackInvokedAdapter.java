package com.torrodor.sec;

import androidx.activity.BackPressedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Back handlers of the dispatcher: n = 0 invoked, 1 cancelled (API 34+), 2 invoked (API 33).
 */
public final class BackInvokedAdapter implements Function0<Unit> {
    private final int n;
    private final BackPressedDispatcher dispatcher;

    public BackInvokedAdapter(int n, BackPressedDispatcher dispatcher) {
        this.n = n;
        this.dispatcher = dispatcher;
    }

    @Override
    public Unit invoke() {
        switch (n) {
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
