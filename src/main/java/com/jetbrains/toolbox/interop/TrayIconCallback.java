package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/** Called back by the native interop library. */
@FunctionalInterface
public interface TrayIconCallback extends Callback {
    void callback(int x, int y, boolean forceShowRequested);
}
