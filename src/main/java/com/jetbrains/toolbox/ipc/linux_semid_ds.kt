package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure

@Structure.FieldOrder(
    "sem_perm",
    "sem_otime",
    "sem_otime_high",
    "sem_ctime",
    "sem_ctime_high",
    "sem_nsems",
    "reserved"
)
internal class linux_semid_ds : Structure() {

    @JvmField var sem_perm: linux_ipc_perm = linux_ipc_perm()

    // Resolution in seconds since UNIX EPOCH
    @JvmField var sem_otime: NativeLong = NativeLong(0) // time_t

    /**
     * High half of the time value, kept next to the low half.
     */
    @JvmField var sem_otime_high: NativeLong = NativeLong(0) // time_t

    // Resolution in seconds since UNIX EPOCH
    @JvmField var sem_ctime: NativeLong = NativeLong(0) // time_t

    @JvmField var sem_ctime_high: NativeLong = NativeLong(0) // time_t

    /**
     * Native-long width, not the short that Darwin uses.
     */
    @JvmField var sem_nsems: NativeLong = NativeLong(0)

    /**
     * Two native longs, which is 16 bytes on a 64-bit JVM.
     */
    @JvmField var reserved: ByteArray = ByteArray(2 * NativeLong.SIZE)

}
