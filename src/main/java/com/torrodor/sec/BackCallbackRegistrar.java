/*
 * Stateless helpers over OnBackInvokedDispatcher: one adapts a Kotlin Function0 into an
 * OnBackInvokedCallback, and the other two pass registration and unregistration straight to the
 * given dispatcher.
 */
package com.torrodor.sec;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * API 33+: makes a platform back callback and (un)registers it with a platform dispatcher.
 */
public final class BackCallbackRegistrar {
    public static final BackCallbackRegistrar INSTANCE = new BackCallbackRegistrar();

    private BackCallbackRegistrar() {
    }

    public OnBackInvokedCallback createOnBackInvokedCallback(Function0<Unit> onBackInvoked) {
        // The method reference makes a callback whose onBackInvoked runs the function and drops
        // its Unit result.
        return onBackInvoked::invoke;
    }

    public void registerOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        // priority is passed unchanged; BackPressedDispatcher passes 0, which is
        // OnBackInvokedDispatcher.PRIORITY_DEFAULT.
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public void unregisterOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
