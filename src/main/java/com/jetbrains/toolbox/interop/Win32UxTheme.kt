/*
 * Gives native calls the uxtheme MARGINS struct as a JNA structure that is passed by reference.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Structure

/** Types of uxtheme.h. */
interface Win32UxTheme {
    /**
     * JNA lays out and copies the fields in this listed order.
     */
    @Structure.FieldOrder("cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight")
    class MARGINS(
        @JvmField var cxLeftWidth: Int = 0,
        @JvmField var cxRightWidth: Int = 0,
        @JvmField var cyTopHeight: Int = 0,
        @JvmField var cyBottomHeight: Int = 0
    ) : Structure(), Structure.ByReference
}
