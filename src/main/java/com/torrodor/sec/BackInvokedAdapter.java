package com.torrodor.sec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Back handlers of the dispatcher: n = 0 invoked, 1 cancelled (API 34+), 2 invoked (API 33).
 */
public final class BackInvokedAdapter implements Function0<Unit> {
    private final int n;
    private final androidx.activity.a dispatcher;

    public BackInvokedAdapter(int n, androidx.activity.a dispatcher) {
        this.n = n;
        this.dispatcher = dispatcher;
    }

    @Override
    public Unit invoke() {
        switch (n) {
            case 1:
                // A cancelled gesture leaves no callback in progress.
                dispatcher.c = null;
                break;
            default:
                dispatcher.b();
                break;
        }
        return Unit.INSTANCE;
    }
}
