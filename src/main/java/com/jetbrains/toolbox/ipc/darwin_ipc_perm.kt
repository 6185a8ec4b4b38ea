/*
 * Maps the Darwin ipc_perm permission record for JNA with ALIGN_NONE, so the listed fields sit
 * back to back in this order with no padding.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.Structure

@Structure.FieldOrder(
    "uid",
    "gid",
    "cuid",
    "cgid",
    "mode",
    "seq",
    "key"
)
internal class darwin_ipc_perm : Structure(Structure.ALIGN_NONE) {

    @JvmField var uid: Int = 0

    @JvmField var gid: Int = 0

    @JvmField var cuid: Int = 0

    @JvmField var cgid: Int = 0

    @JvmField var mode: Short = 0

    @JvmField var seq: Short = 0

    @JvmField var key: Int = 0

}
