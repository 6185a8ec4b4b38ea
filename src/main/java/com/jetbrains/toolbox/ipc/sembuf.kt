/*
 * Maps the semop operation record: the semaphore index, the operation value and the flags, each a
 * C short.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.Structure

@Structure.FieldOrder(
    "sem_num",
    "sem_op",
    "sem_flg"
)
internal class sembuf : Structure() {

    @JvmField var sem_num: Short = 0

    @JvmField var sem_op: Short = 0

    @JvmField var sem_flg: Short = 0

}
