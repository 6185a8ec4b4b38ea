package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary

/** National language support calls of kernel32. */
interface Win32Nls : StdCallLibrary {
    /** The ANSI code page of the system. */
    fun GetACP(): Int

    companion object {
        @JvmField
        val INSTANCE: Win32Nls = Native.load("kernel32", Win32Nls::class.java)
    }
}
