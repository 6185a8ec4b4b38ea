/*
 * Maps the Darwin semid_ds semaphore-set descriptor for JNA and nests darwin_ipc_perm inside it.
 * ALIGN_NONE adds no padding, so the sem_nsems_align, pad and trailing byte-array fields hold
 * every gap explicitly.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure

@Structure.FieldOrder(
    "sem_perm",
    "sem_base",
    "sem_nsems",
    "sem_nsems_align",
    "sem_otime",
    "sem_pad1",
    "sem_ctime",
    "sem_pad2",
    "sem_pad3"
)
internal class darwin_semid_ds : Structure(Structure.ALIGN_NONE) {

    @JvmField var sem_perm: darwin_ipc_perm = darwin_ipc_perm()

    @JvmField var sem_base: Int = 0

    @JvmField var sem_nsems: Short = 0

    /**
     * Two raw bytes follow the two-byte sem_nsems and fill the space that alignment would
     * otherwise insert before the next field.
     */
    @JvmField var sem_nsems_align: ByteArray = ByteArray(2)

    // Resolution in seconds since UNIX EPOCH
    @JvmField var sem_otime: NativeLong = NativeLong(0) // time_t

    @JvmField var sem_pad1: Int = 0

    // Resolution in seconds since UNIX EPOCH
    @JvmField var sem_ctime: NativeLong = NativeLong(0) // time_t

    @JvmField var sem_pad2: Int = 0

    @JvmField var sem_pad3: ByteArray = ByteArray(16)
}
