/*
 * Binds shell32's SHChangeNotify through JNA and always provides a non-null INSTANCE: if loading
 * fails, a fallback object is used whose method only logs the load error.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger

//shell32.dll Windows Library
interface Win32Shell32 : StdCallLibrary {
  fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)
  companion object {
    // Catching Throwable covers UnsatisfiedLinkError on non-Windows systems as well as other load
    // failures.
    val INSTANCE: Win32Shell32 = try {
      Native.load("shell32", Win32Shell32::class.java)
    }
    catch (t: Throwable) {
      // Cannot load shell32.dll - just create a dummy but not null implementation
      object: Win32Shell32 {
        override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
          Logger.error("Dummy implementation is used because of $t")
        }
      }
    }

    // Event id and flag values for SHChangeNotify's wEventId and uFlags arguments.
    const val SHCNE_ASSOCCHANGED = 0x08000000
    const val SHCNF_IDLIST = 0x0000
  }
}
