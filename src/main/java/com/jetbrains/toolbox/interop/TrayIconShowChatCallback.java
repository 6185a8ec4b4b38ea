/*
 * No-argument JNA callback type that native code can invoke.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface TrayIconShowChatCallback extends Callback {
    void callback();
};
