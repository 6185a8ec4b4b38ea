package com.jetbrains.toolbox.interop;

import com.sun.jna.Structure;
import com.sun.jna.WString;

/** What the native interop library reads from a Windows shortcut (.lnk); freed with freeLnkInfo. */
@Structure.FieldOrder({"target", "description"})
public class LnkInfo extends Structure {
    public WString target;
    public WString description;
}
