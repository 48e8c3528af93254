/*
 * Tracks back-press callbacks and sends each back press either to the newest enabled callback's
 * fragment manager or to the fallback runnable. addCallback pushes a callback onto
 * onBackPressedCallbacks through a LifecycleOnBackPressedCancellable and gives it an
 * EnabledChangedCallbackAdapter, so later enabled changes come back through
 * updateEnabledCallbacks. When the any-enabled state flips, updateEnabledCallbacks calls
 * updateBackInvokedCallbackState to register or unregister the platform callback. The platform
 * callback is built in the constructor from adapters that call onBackPressed or set
 * inProgressCallback. Registration also needs invokedDispatcher to be assigned from outside first.
 */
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
import com.torrodor.sec.BackPressedCallback;
import com.torrodor.sec.BackStackManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Iterator;
import java.util.ListIterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Routes back presses to the most recently added enabled callback. On API 33+ it keeps one
 * platform OnBackInvokedCallback registered exactly while at least one callback is enabled.
 * backInvokedCallbackRegistered records whether that callback is registered, and
 * hasEnabledCallbacks records whether any callback was enabled at the last check.
 */
public final class BackPressedDispatcher {
    /**
     * Set to the newest enabled callback when a gesture starts; cleared by a cancelled gesture and
     * by every onBackPressed call.
     */
    public BackPressedCallback inProgressCallback;
    public OnBackInvokedDispatcher invokedDispatcher;
    public boolean backInvokedCallbackRegistered;
    public boolean hasEnabledCallbacks;
    public final Runnable fallbackOnBackPressed;
    /**
     * Kept in insertion order; searches start from the end, so a later callback takes precedence
     * over an earlier one.
     */
    public final CallbackStack onBackPressedCallbacks;
    public OnBackInvokedCallback onBackInvokedCallback;

    public BackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
        this.onBackPressedCallbacks = new CallbackStack();
        // Below API 33, onBackInvokedCallback stays null, so updateBackInvokedCallbackState()
        // returns without touching the platform dispatcher.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 34+ gets four handlers: gesture started, progressed, invoked and cancelled; API
            // 33 gets only the invoked handler (action 2), which calls onBackPressed.
            this.onBackInvokedCallback = Build.VERSION.SDK_INT >= 34 ? BackAnimationCompat.INSTANCE.createOnBackInvokedCallback(new BackEventAdapter(this, 0), new BackEventAdapter(this, 1), new BackInvokedAdapter(0, this), new BackInvokedAdapter(1, this)) : BackCallbackRegistrar.INSTANCE.createOnBackInvokedCallback(new BackInvokedAdapter(2, this));
        }
    }

    public final void addCallback(LifecycleOwner owner, BackPressedCallback onBackPressedCallback) {
        Intrinsics.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");
        Lifecycle lifecycle = owner.getLifecycle();
        // For a destroyed owner the callback is neither stacked nor given an
        // enabledChangedCallback.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        // The constructor pushes the callback onto onBackPressedCallbacks; keeping the cancellable
        // lets cancel() remove it again.
        LifecycleOnBackPressedCancellable cancellable = new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        // For example, adding an enabled callback to an empty stack flips hasEnabledCallbacks from
        // false to true and, on API 33+, registers the platform callback.
        updateEnabledCallbacks();
        // Set after the check, so every later enabled change re-runs updateEnabledCallbacks.
        onBackPressedCallback.enabledChangedCallback = new EnabledChangedCallbackAdapter(0, this);
    }

    public final void onBackPressed() {
        CallbackStack callbacks = this.onBackPressedCallbacks;
        ListIterator<BackPressedCallback> iterator = callbacks.listIterator(callbacks.size);
        BackPressedCallback onBackPressedCallback = null;
        // Last added enabled callback wins
        while (iterator.hasPrevious()) {
            BackPressedCallback element = iterator.previous();
            if (element.enabled) {
                onBackPressedCallback = element;
                break;
            }
        }
        // A completed press ends any gesture in progress.
        this.inProgressCallback = null;
        if (onBackPressedCallback != null) {
            BackStackManager fragmentManager = onBackPressedCallback.fragmentManager;
            // Enabling first means the manager's backPressedCallback.enabled is read after
            // setBackPressEnabled(true) has run.
            fragmentManager.setBackPressEnabled(true);
            if (fragmentManager.backPressedCallback.enabled) {
                fragmentManager.popBackStackImmediate();
            } else {
                // With its own callback disabled, the manager passes the press on to its own
                // dispatcher.
                fragmentManager.onBackPressedDispatcher.onBackPressed();
            }
        } else {
            // Runs only when the stack is empty or every callback is disabled.
            this.fallbackOnBackPressed.run();
        }
    }

    public final void updateBackInvokedCallbackState(boolean shouldBeRegistered) {
        OnBackInvokedDispatcher invokedDispatcher = this.invokedDispatcher;
        // Nothing happens until a dispatcher has been assigned to invokedDispatcher.
        if (invokedDispatcher == null) {
            return;
        }
        OnBackInvokedCallback callback = this.onBackInvokedCallback;
        if (callback == null) {
            return;
        }
        BackCallbackRegistrar registrar = BackCallbackRegistrar.INSTANCE;
        // backInvokedCallbackRegistered guards both directions, so the same callback is never
        // registered twice or unregistered while absent; priority is 0.
        if (shouldBeRegistered && !this.backInvokedCallbackRegistered) {
            registrar.registerOnBackInvokedCallback(invokedDispatcher, 0, callback);
            this.backInvokedCallbackRegistered = true;
        } else if (!shouldBeRegistered && this.backInvokedCallbackRegistered) {
            registrar.unregisterOnBackInvokedCallback(invokedDispatcher, callback);
            this.backInvokedCallbackRegistered = false;
        }
    }

    public final void updateEnabledCallbacks() {
        boolean previousState = this.hasEnabledCallbacks;
        CallbackStack callbacks = this.onBackPressedCallbacks;
        boolean hasEnabled = false;
        // An empty stack leaves hasEnabled false without iterating.
        if (callbacks == null || !callbacks.isEmpty()) {
            Iterator<BackPressedCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().enabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.hasEnabledCallbacks = hasEnabled;
        // updateBackInvokedCallbackState() runs only when the any-enabled state flips, so repeated
        // calls with no change cost one scan.
        if (hasEnabled != previousState && Build.VERSION.SDK_INT >= 33) {
            updateBackInvokedCallbackState(hasEnabled);
        }
    }
}
