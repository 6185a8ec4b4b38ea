/*
 * Declares a JNA stdcall binding for Kernel32's IsWow64Process2, which writes machine type codes
 * into both by-reference arguments and returns false on failure.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary

interface Win32Kernel32 : StdCallLibrary {
  fun IsWow64Process2(hProcess: WinNT.HANDLE,
                      pProcessMachine: WinDef.USHORTByReference,
                      pNativeMachine: WinDef.USHORTByReference): Boolean
}
