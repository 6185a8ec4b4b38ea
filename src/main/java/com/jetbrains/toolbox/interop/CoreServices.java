/*
 * JNA binding to the macOS CoreServices framework; LSRegisterURL takes a CFURLRef built through
 * MyCoreFoundation and a byte flag.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface CoreServices extends Library {
    CoreServices INSTANCE = Native.load("CoreServices", CoreServices.class);

    public int LSRegisterURL(final MyCoreFoundation.CFURLRef inURL, final byte inUpdate);
}
