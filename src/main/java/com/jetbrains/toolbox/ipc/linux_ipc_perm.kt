/*
 * Maps the Linux ipc_perm record for JNA using default C alignment. The reserved field pads the
 * tail by 2 + 2 × NativeLong.SIZE bytes, which is 18 when a long is 8 bytes.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure

@Structure.FieldOrder(
    "key",
    "uid",
    "gid",
    "cuid",
    "cgid",
    "mode",
    "seq",
    "reserved"
)
internal class linux_ipc_perm : Structure() {

    @JvmField var key: Int = 0

    @JvmField var uid: Int = 0

    @JvmField var gid: Int = 0

    @JvmField var cuid: Int = 0

    @JvmField var cgid: Int = 0

    @JvmField var mode: Short = 0

    @JvmField var seq: Short = 0

    @JvmField var reserved: ByteArray = ByteArray(2 + 2 * NativeLong.SIZE)

}
