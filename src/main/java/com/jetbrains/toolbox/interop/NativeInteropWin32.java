/*
 * Binds the native interop library on Windows for several kinds of work. The shell tasks are
 * revealing a file in Explorer, creating and reading shortcut files and picking a folder. It also
 * enumerates installed development tool instances, drives a notification-area tray icon with menu
 * items, notifications and location lookup, watches theme changes and dispatches onto the main
 * thread. Off Windows, or after a failed load, a stub takes over; its methods return false, null,
 * a new LnkInfo or the folder they were given, or do nothing. The library is loaded with JNA's
 * Unicode options, and text crosses the boundary as WString.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import org.jetbrains.annotations.NotNull;

public interface NativeInteropWin32 extends Library {
    /**
     * Never null: each branch of createInstance returns either the loaded library or the stub.
     */
    NativeInteropWin32 INSTANCE = createInstance();

    @NotNull
    private static NativeInteropWin32 createInstance() {
        if (OS.INSTANCE.isWindows()) {
            try {
                // UNICODE_OPTIONS makes JNA map Java strings to wide characters for this library.
                return Native.load("jetbrains-toolbox-interop", NativeInteropWin32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (Throwable e) {
                // Any load failure, including link errors, falls back to the stub without logging.
                return createStub();
            }
        } else {
            return createStub();
        }
    }

    @NotNull
    private static NativeInteropWin32 createStub() {
        return new NativeInteropWin32() {
            @Override
            public boolean isUnrestrictedConnection() {
                // The stub reports an unrestricted connection, so callers proceed as if no
                // restriction applies.
                return true;
            }

            @Override
            public boolean openExplorerAndSelect(WString filename) {
                return false;
            }

            @Override
            public boolean createLnkFile(WString filename, WString target, WString iconpath, WString description) {
                return false;
            }

            @Override
            public LnkInfo readLnkFile(WString filename) {
                // Returns a freshly constructed LnkInfo rather than null, and freeLnkInfo below
                // ignores it.
                return new LnkInfo();
            }

            @Override
            public void freeLnkInfo(LnkInfo info) {

            }

            @Override
            public boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback callback) {
                return false;
            }

            @Override
            public Pointer showTrayIcon(TrayIconQuitCallback quitCallback, TrayIconCallback callback) {
                // The stub returns Java null here, where the macOS stub returns Pointer.NULL.
                return null;
            }

            @Override
            public void removeTrayIcon(Pointer window) {

            }

            @Override
            public void createMessageWindow() {

            }

            // Unlike the macOS stub, this stub never invokes the callback.
            @Override
            public void queueOnMainThread(QueueOnMainThreadCallback callback) {

            }

            @Override
            public void showNotification(Pointer window, WString title, WString text) {

            }

            @Override
            public void onThemeChange(ThemeCallback callback) {

            }

            @Override
            public WString selectFolder(WinDef.HWND parent, WString currentFolder) {
                // The stub echoes the given folder back unchanged.
                return currentFolder;
            }

            @Override
            public void withTrayIconLocation(Pointer window, TrayIconLocationCallback callback) {

            }

            @Override
            public void addTrayMenuItem(Pointer window, WString text, TrayIconMenuAction callback) {

            }
        };
    }

    boolean isUnrestrictedConnection();

    boolean openExplorerAndSelect(WString filename);

    boolean createLnkFile(WString filename, WString target, WString iconpath, WString description);

    LnkInfo readLnkFile(WString lnkfile);

    void freeLnkInfo(LnkInfo info);

    WString selectFolder(WinDef.HWND parent, WString currentFolder);

    /**
     * Each call describes one instance: its id, installation path, display name and description,
     * all as wide strings.
     */
    public interface VisualStudio2017InstanceCallback extends Callback {
        void invoke(WString instanceId,
                    WString installationPath,
                    WString displayName,
                    WString description);
    }

    boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback callback);

    /**
     * Takes separate callbacks for quitting and for general tray events; the returned Pointer is
     * of the type that removeTrayIcon, showNotification, withTrayIconLocation and addTrayMenuItem
     * accept.
     */
    public Pointer showTrayIcon(TrayIconQuitCallback quitCallback, TrayIconCallback callback);

    public void removeTrayIcon(Pointer hwnd);

    public void createMessageWindow();

    public void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback);

    void showNotification(Pointer window, WString title, WString text);

    void withTrayIconLocation(Pointer window, TrayIconLocationCallback callback);

    void onThemeChange(ThemeCallback callback);

    void addTrayMenuItem(Pointer window, WString text, TrayIconMenuAction callback);
}
