/*
 * Works out the processor architecture once and reports ARM64 when the JVM itself runs on ARM. It
 * also reports ARM64 when the process runs translated on ARM hardware. Emulation is checked
 * through a native macOS call or through Kernel32 IsWow64Process2 on Windows, and Linux always
 * counts as not emulated.
 */
package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Kernel32
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.W32APIOptions
import org.tinylog.kotlin.Logger

object Platform {

    /**
     * Kotlin's default lazy is synchronized, so the native checks run at most once even with
     * concurrent first reads.
     */
    val cpuArch: CpuArch by lazy {
        if (isArm()) CpuArch.ARM64 else CpuArch.X86_64
    }

    private fun isArm(): Boolean = com.sun.jna.Platform.isARM() || isRunningUnderEmulator()

    /**
     * Detects if the app is running under emulation.
     * Currently implemented only for macOS (Rosetta2) and Windows (WOW).
     */
    fun isRunningUnderEmulator(): Boolean = when (OS.type) {
        OS.Type.Mac -> {
            NativeInteropMacOs.INSTANCE.processIsTranslated()
        }
        OS.Type.Windows -> {
            isWoWArm()
        }
        OS.Type.Linux -> false
    }

    private val IMAGE_FILE_MACHINE_ARM64 = WinDef.USHORT(0xAA64L)

    private fun isWoWArm(): Boolean {
        try {
            val processMachine = WinDef.USHORTByReference()
            val nativeMachine = WinDef.USHORTByReference()
            val kernel32 = Native.load("Kernel32", Win32Kernel32::class.java, W32APIOptions.UNICODE_OPTIONS) ?: return false
            val process = Kernel32.INSTANCE.GetCurrentProcess()
            // Only the native machine is compared, so an x86_64 process on ARM64 Windows is
            // reported as ARM64.
            return kernel32.IsWow64Process2(process, processMachine, nativeMachine) && nativeMachine.value == IMAGE_FILE_MACHINE_ARM64
        }
        catch (e: Throwable) {
            // Any error from loading the library or making the call is logged and treated as not
            // emulated.
            Logger.error(e, "Failed to load Kernel32.IsWow64Process2 method")
            return false
        }
    }
}
