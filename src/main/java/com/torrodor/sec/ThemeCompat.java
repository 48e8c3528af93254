/*
 * Rebases a theme so its applied styles are reapplied for the current configuration.
 */
package com.torrodor.sec;

import android.content.res.Resources;

public abstract class ThemeCompat {
    public static void rebaseTheme(Resources.Theme theme) {
        theme.rebase();
    }
}
