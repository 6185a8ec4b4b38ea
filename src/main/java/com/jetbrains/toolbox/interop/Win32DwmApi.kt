/*
 * Binds two Desktop Window Manager functions from DwmApi through JNA. INSTANCE loads the library
 * lazily on first access, so reading the inlined constants never loads the native library.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

interface Win32DwmApi : Library {
  fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Win32UxTheme.MARGINS): WinNT.HRESULT

  /**
   * cbAttribute is the size in bytes of the buffer that pvAttribute points to.
   */
  fun DwmSetWindowAttribute(hwnd: WinDef.HWND, dwAttribute: WinDef.DWORD, pvAttribute: Pointer, cbAttribute: WinDef.DWORD): WinNT.HRESULT

  companion object {
    val INSTANCE: Win32DwmApi by lazy {
      Native.load("DwmApi", Win32DwmApi::class.java)
    }

    const val DWMWA_NCRENDERING_POLICY: Int = 2
    const val DWMNCRP_ENABLED: Int = 2
  }
}
