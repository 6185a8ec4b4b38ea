package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/** Called back by the native interop library. */
@FunctionalInterface
public interface TrayIconQuitCallback extends Callback {
    void callback();
}
