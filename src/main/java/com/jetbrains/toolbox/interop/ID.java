/*
 * Native-long-sized handle for Objective-C object references, as returned by FoundationLibrary;
 * NIL wraps zero.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.NativeLong;

public class ID extends NativeLong {
    public ID() {
    }

    public ID(long peer) {
        super(peer);
    }

    public boolean toBoolean() {
        return intValue() != 0;
    }

    public final static ID NIL = new ID(0);

}
