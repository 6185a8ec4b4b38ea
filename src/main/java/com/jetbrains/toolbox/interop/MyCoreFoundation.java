/*
 * Extends JNA's CoreFoundation mapping with CFURL functions: build a CFURLRef from a CFString URL
 * or a file-system path, or read a CFURLRef's string back. Callers of CoreServices.LSRegisterURL
 * get their CFURLRef from these creators.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Native;
import com.sun.jna.platform.mac.CoreFoundation;

public interface MyCoreFoundation extends CoreFoundation {

    MyCoreFoundation INSTANCE = Native.load("CoreFoundation", MyCoreFoundation.class);

    public MyCoreFoundation.CFURLRef CFURLCreateWithString(CFAllocatorRef allocator, CFStringRef URLString, CFURLRef baseURL);

    public MyCoreFoundation.CFURLRef CFURLCreateWithFileSystemPath(CFAllocatorRef allocator, CFStringRef filePath, long pathStyle, Boolean isDirectory);

    public CFStringRef CFURLGetString(MyCoreFoundation.CFURLRef anURL);

    /**
     * A dedicated CFTypeRef subclass keeps URL references distinct from other CoreFoundation types
     * in these signatures.
     */
    class CFURLRef extends CoreFoundation.CFTypeRef {
    }
}
