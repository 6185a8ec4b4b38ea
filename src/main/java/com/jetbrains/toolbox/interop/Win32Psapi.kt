/*
 * Binds Psapi's EnumProcesses through JNA. INSTANCE is null on non-Windows systems or when the DLL
 * fails to load, so callers must null-check it before enumerating.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.Library
import com.sun.jna.Native
import org.tinylog.kotlin.Logger

// This interface provides functionality for JNA to use the Psapi Windows API
internal interface Win32Psapi : Library {
  /**
   * cb is the array size in bytes, not elements, and lpcbNeeded receives the bytes written, so the
   * process count is that value divided by four.
   */
  fun EnumProcesses(lpidProcess: IntArray?, cb: Int, lpcbNeeded: IntArray?): Boolean

  companion object {
    val INSTANCE: Win32Psapi? =
      if (OS.isWindows()) {
        try {
          Native.load("Psapi", Win32Psapi::class.java)
        }
        catch (e: UnsatisfiedLinkError) {
          Logger.warn(e, "Unable to load Psapi.dll, skipping any process-related functionality")
          null
        }
      }
      else {
        null
      }
  }
}
