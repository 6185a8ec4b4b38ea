package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/** Called back by the native interop library. */
@FunctionalInterface
public interface ThemeCallback extends Callback {
    void callback(boolean isDark);
}
