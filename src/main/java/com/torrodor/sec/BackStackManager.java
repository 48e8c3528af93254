package com.torrodor.sec;

import androidx.activity.BackPressedDispatcher;

/**
 * Fragment manager side of back handling: pops its back stack while its backPressedCallback is
 * enabled, else hands the press on to onBackPressedDispatcher.
 */
public abstract class BackStackManager {
    public BackPressedCallback backPressedCallback;
    public BackPressedDispatcher onBackPressedDispatcher;

    public abstract void setBackPressEnabled(boolean enabled);

    public abstract void popBackStackImmediate();
}
