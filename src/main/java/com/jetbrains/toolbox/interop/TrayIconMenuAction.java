/*
 * No-argument JNA callback attached to tray menu items by insertMenuItem or addTrayMenuItem.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

@FunctionalInterface
public interface TrayIconMenuAction extends Callback {
    void callback();
}
