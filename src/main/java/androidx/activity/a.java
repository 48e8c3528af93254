package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.torrodor.sec.BackAnimationCompat;
import com.torrodor.sec.BackCallbackRegistrar;
import com.torrodor.sec.BackEventAdapter;
import com.torrodor.sec.BackInvokedAdapter;
import com.torrodor.sec.CallbackStack;
import com.torrodor.sec.EnabledChangedCallbackAdapter;
import com.torrodor.sec.LifecycleOnBackPressedCancellable;
import com.torrodor.sec.LifecycleState;
import com.torrodor.sec.kg;
import com.torrodor.sec.rg;
import com.torrodor.sec.wj;

import java.util.Iterator;
import java.util.ListIterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Routes back presses to the most recently added enabled callback. On API 33+ it keeps one
 * platform OnBackInvokedCallback registered exactly while at least one callback is enabled. f
 * records whether that callback is registered, and g records whether any callback was enabled at
 * the last check.
 */
public final class a {
    public kg c;
    public OnBackInvokedDispatcher e;
    public boolean f;
    public boolean g;
    public final Runnable a;
    public final CallbackStack b;
    public OnBackInvokedCallback d;

    public a(Runnable runnable) {
        this.a = runnable;
        this.b = new CallbackStack();
        // Below API 33, d stays null, so c() returns without touching the platform dispatcher.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 34 and up gets the variant that also takes the BackEventAdapter handlers; API 33
            // only receives an invoked handler.
            this.d = Build.VERSION.SDK_INT >= 34 ? BackAnimationCompat.INSTANCE.createOnBackInvokedCallback(new BackEventAdapter(this, 0), new BackEventAdapter(this, 1), new BackInvokedAdapter(0, this), new BackInvokedAdapter(1, this)) : BackCallbackRegistrar.INSTANCE.createOnBackInvokedCallback(new BackInvokedAdapter(2, this));
        }
    }

    public final void a(wj owner, kg onBackPressedCallback) {
        Intrinsics.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");
        androidx.lifecycle.a lifecycle = owner.getLifecycle();
        // A destroyed owner never gets a cancellable, so the callback is not tracked at all.
        if (lifecycle.c == LifecycleState.DESTROYED) {
            return;
        }
        LifecycleOnBackPressedCancellable cancellable = new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        // Re-evaluates the enabled state right away, so the platform callback is registered as
        // soon as an enabled callback arrives.
        d();
        onBackPressedCallback.enabledChangedCallback = new EnabledChangedCallbackAdapter(0, this);
    }

    public final void b() {
        CallbackStack callbacks = this.b;
        ListIterator iterator = callbacks.listIterator(callbacks.size);
        Object previous = null;
        // Last added enabled callback wins
        while (iterator.hasPrevious()) {
            Object element = iterator.previous();
            if (((kg) element).enabled) {
                previous = element;
                break;
            }
        }
        kg onBackPressedCallback = (kg) previous;
        // Cleared before dispatching, whichever branch runs.
        this.c = null;
        if (onBackPressedCallback != null) {
            rg fragmentManager = onBackPressedCallback.fragmentManager;
            fragmentManager.setBackPressEnabled(true);
            if (fragmentManager.backPressedCallback.enabled) {
                fragmentManager.popBackStackImmediate();
            } else {
                fragmentManager.onBackPressedDispatcher.b();
            }
        } else {
            // With no enabled callback, the Runnable passed to the constructor handles the press.
            this.a.run();
        }
    }

    public final void c(boolean shouldBeRegistered) {
        OnBackInvokedDispatcher invokedDispatcher = this.e;
        // Nothing happens until a dispatcher has been assigned to e.
        if (invokedDispatcher == null) {
            return;
        }
        OnBackInvokedCallback callback = this.d;
        if (callback == null) {
            return;
        }
        BackCallbackRegistrar registrar = BackCallbackRegistrar.INSTANCE;
        // f guards both directions, so the same callback is never registered twice or unregistered
        // while absent; priority is 0.
        if (shouldBeRegistered && !this.f) {
            registrar.registerOnBackInvokedCallback(invokedDispatcher, 0, callback);
            this.f = true;
        } else if (!shouldBeRegistered && this.f) {
            registrar.unregisterOnBackInvokedCallback(invokedDispatcher, callback);
            this.f = false;
        }
    }

    public final void d() {
        boolean previousState = this.g;
        CallbackStack callbacks = this.b;
        boolean hasEnabled = false;
        if (callbacks == null || !callbacks.isEmpty()) {
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                if (((kg) iterator.next()).enabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.g = hasEnabled;
        // c() runs only when the any-enabled state flips, so repeated calls with no change cost
        // one scan.
        if (hasEnabled != previousState && Build.VERSION.SDK_INT >= 33) {
            c(hasEnabled);
        }
    }
}
