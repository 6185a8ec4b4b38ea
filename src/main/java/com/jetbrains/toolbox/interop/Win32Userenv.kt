/*
 * Binds userenv's environment-block functions through JNA with Unicode options. The library loads
 * eagerly, so companion initialization fails wherever userenv cannot be loaded.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

// userenv.dll Windows Library
interface Win32Userenv : StdCallLibrary {
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, hToken: WinNT.HANDLE, bInherit: Boolean): Boolean
  /**
   * Each block from CreateEnvironmentBlock must be released here, using the pointer value held in
   * its PointerByReference.
   */
  fun DestroyEnvironmentBlock(lpEnvironment: Pointer): Boolean

  companion object {
    val INSTANCE: Win32Userenv = Native.load("userenv", Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}
