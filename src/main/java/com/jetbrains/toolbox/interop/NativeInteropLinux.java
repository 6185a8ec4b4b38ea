/*
 * Binds the native interop library on Linux for display access and window handling. On any other
 * OS, or when loading fails, a stub whose methods do nothing is used instead. The window methods
 * take a display pointer, such as the one getDisplay returns, together with a window id.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

public interface NativeInteropLinux extends Library {
    /**
     * Initialized once, with the interface; it is never null, because each branch of
     * createInstance returns either the loaded library or a stub.
     */
    NativeInteropLinux INSTANCE = createInstance();

    private static NativeInteropLinux createInstance() {
        if (OS.INSTANCE.isLinux()) {
            try {
                return Native.load("jetbrains-toolbox-interop", NativeInteropLinux.class);
            } catch (Throwable e) {
                // Catching Throwable also covers UnsatisfiedLinkError, which is an Error and not
                // an Exception; the failure is logged and the stub keeps callers working.
                Logger.warn(e, "Failed to load jetbrains-toolbox-interop lib, will use stubs");
                return createStub();
            }
        } else {
            return createStub();
        }
    }

    @NotNull
    private static NativeInteropLinux createStub() {
        // The stub's getDisplay returns Pointer.NULL and its other methods do nothing, so callers
        // must cope with a null display.
        return new NativeInteropLinux() {
            @Override
            public Pointer getDisplay() {
                return Pointer.NULL;
            }

            @Override
            public void closeDisplay(Pointer display) {

            }

            @Override
            public void setWindowProperties(Pointer display, long xid) {

            }

            @Override
            public void bringWindowToFront(Pointer display, long xid) {

            }
        };
    }

    Pointer getDisplay();

    void closeDisplay(Pointer display);

    void setWindowProperties(Pointer display, long xid);

    void bringWindowToFront(Pointer display, long xid);
}
