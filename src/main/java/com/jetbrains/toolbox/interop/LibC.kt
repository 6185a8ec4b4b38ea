package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

/** The C library (glibc on Linux). */
interface LibC : Library {
    fun gnu_get_libc_version(): String

    companion object {
        @JvmField
        val INSTANCE: LibC = Native.load("c", LibC::class.java)
    }
}
