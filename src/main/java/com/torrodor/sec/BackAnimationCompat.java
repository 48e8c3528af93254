/*
 * Wraps four Kotlin function objects into one OnBackAnimationCallback, the API 34 platform type,
 * so a caller can follow every phase of a back gesture. Each override forwards its event unchanged
 * to the matching function and adds no logic or state.
 */
package com.torrodor.sec;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * API 34+: a platform back callback that also reports the gesture's start and progress.
 */
public final class BackAnimationCompat {
    /**
     * The single shared instance; the class holds no fields.
     */
    public static final BackAnimationCompat INSTANCE = new BackAnimationCompat();

    private BackAnimationCompat() {
    }

    /**
     * Each call returns a new anonymous callback that captures the four handlers; started and
     * progressed receive the BackEvent, while invoked and cancelled take no argument.
     */
    public OnBackInvokedCallback createOnBackInvokedCallback(Function1<BackEvent, Unit> onBackStarted, Function1<BackEvent, Unit> onBackProgressed, Function0<Unit> onBackInvoked, Function0<Unit> onBackCancelled) {
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                onBackStarted.invoke(backEvent);
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                onBackProgressed.invoke(backEvent);
            }

            @Override
            public void onBackInvoked() {
                onBackInvoked.invoke();
            }

            @Override
            public void onBackCancelled() {
                onBackCancelled.invoke();
            }
        };
    }
}
