package com.torrodor.sec;

/**
 * Fragment manager side of back handling: pops its back stack while its backPressedCallback is
 * enabled, else hands the press on to onBackPressedDispatcher.
 */
public abstract class rg {
    public kg backPressedCallback;
    public androidx.activity.a onBackPressedDispatcher;

    public abstract void setBackPressEnabled(boolean enabled);

    public abstract void popBackStackImmediate();
}
