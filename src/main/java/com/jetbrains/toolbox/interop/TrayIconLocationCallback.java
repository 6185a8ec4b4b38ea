package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/** Called back by the native interop library. */
@FunctionalInterface
public interface TrayIconLocationCallback extends Callback {
    void callback(int x, int y);
}
