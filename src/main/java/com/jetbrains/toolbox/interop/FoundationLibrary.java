/*
 * JNA binding to the Objective-C runtime: look up a class with objc_getClass, register a selector
 * with sel_registerName, then send that selector to an ID with objc_msgSend.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * Call macOS native API
 */
public interface FoundationLibrary extends Library {

    public ID objc_getClass(String className);

    public ID objc_msgSend(ID id, Pointer selector, Object... args);

    public Pointer sel_registerName(String selectorName);

    long CFStringConvertEncodingToNSStringEncoding(long encoding);
}
