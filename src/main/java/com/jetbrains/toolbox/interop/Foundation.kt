/*
 * Loads the Foundation library on first use, then sends Objective-C messages: look up a class,
 * register a selector, and call objc_msgSend with the arguments. The String overload registers its
 * selector again on every call.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** Objective-C messaging through the Foundation framework (macOS only). */
object Foundation {
    /**
     * The encoding option makes JNA pass Kotlin Strings as UTF-8 C strings, which covers class
     * names, selectors and the text given to nsString.
     */
    private val lib: FoundationLibrary by lazy {
        Native.load("Foundation", FoundationLibrary::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
    }

    fun getClass(className: String): ID = lib.objc_getClass(className)

    fun createSelector(name: String): Pointer = lib.sel_registerName(name)

    fun invoke(id: ID, selector: Pointer, vararg args: Any?): ID = lib.objc_msgSend(id, selector, *args)

    fun invoke(id: ID, selector: String, vararg args: Any?): ID = invoke(id, createSelector(selector), *args)

    /** An autoreleased NSString holding [s]. */
    fun nsString(s: String): ID = invoke(getClass("NSString"), "stringWithUTF8String:", s)
}
