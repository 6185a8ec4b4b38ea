/*
 * Binds the native interop library on macOS for the menu bar tray icon, its menu items and
 * on-screen location, a process-translation check, running-application enumeration and dispatch
 * onto the main thread. On any other OS, or after a failed load, createInstance returns a stub
 * instead. The native side reports results through the nested JNA callback interfaces rather than
 * through return values, except for showTrayIcon's pointer and processIsTranslated's flag.
 * Callbacks passed in must stay reachable from Java for as long as native code may call them, or
 * JNA may release them.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;

public interface NativeInteropMacOs extends Library {

    /**
     * Never null: either the loaded library or the stub.
     */
    NativeInteropMacOs INSTANCE = createInstance();

    private static NativeInteropMacOs createInstance() {
        if (OS.INSTANCE.isMac()) {
            try {
                return Native.load("jetbrains-toolbox-interop", NativeInteropMacOs.class);
            } catch (Throwable e) {
                // Nothing is logged here; any load failure, including link errors, selects the
                // stub.
                return createStub();
            }
        } else {
            return createStub();
        }
    }

    @NotNull
    private static NativeInteropMacOs createStub() {
        return new NativeInteropMacOs() {
            @Override
            public boolean processIsTranslated() {
                // The stub reports the process as not translated.
                return false;
            }

            @Override
            public Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback iconCallback) {
                // No icon is created, so callers get Pointer.NULL rather than a usable status
                // item.
                return Pointer.NULL;
            }

            @Override
            public void hideTrayIcon() {

            }

            @Override
            public void withMenubarIconLocation(Pointer nsWindow, MacOsMenubarIconLocationCallback callback) {

            }

            @Override
            public void listRunningApplications(RunningApplicationCallback callback) {

            }

            @Override
            public void insertMenuItem(Pointer status_item, String text, TrayIconMenuAction callback) {

            }

            @Override
            public void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback) {
                // Runs the callback immediately on the calling thread, so queued work still
                // executes when no native main-thread queue exists.
                queueOnMainThreadCallback.callback();
            }
        };
    }

    /**
     * @return pointer to menubar icon
     */
    Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback iconCallback);
    void hideTrayIcon();

    void withMenubarIconLocation(Pointer menubar, MacOsMenubarIconLocationCallback iconLocationCallback);
    void insertMenuItem(Pointer status_item, String text, TrayIconMenuAction callback);
    boolean processIsTranslated();
    void listRunningApplications(RunningApplicationCallback callback);
    void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback);

    /**
     * Receives the menu bar icon's position as two doubles.
     */
    interface MacOsMenubarIconLocationCallback extends Callback {
        void callback(double x, double y);
    }

    /**
     * Receives the tray icon's position and whether it is currently highlighted.
     */
    interface MacOsTrayIconCallback extends Callback {
        void callback(double x, double y, boolean isHighlighted);
    }

    interface RunningApplicationCallback extends Callback {
        /**
         * Each invocation carries one application's bundle id, localized name and process id; the
         * native side reads the boolean result.
         */
        boolean callback(String bundleId, String localizedName, int pid);
    }
}
