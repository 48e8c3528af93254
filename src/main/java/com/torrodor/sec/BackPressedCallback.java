package com.torrodor.sec;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Back-press callback of a fragment manager, as tracked by androidx.activity.BackPressedDispatcher.
 * After changing enabled, run enabledChangedCallback so the dispatcher re-checks its callbacks.
 */
public class BackPressedCallback {
    public boolean enabled;
    public final ArrayList<LifecycleOnBackPressedCancellable> cancellables = new ArrayList<>();
    public Function0<Unit> enabledChangedCallback;
    public BackStackManager fragmentManager;
}
