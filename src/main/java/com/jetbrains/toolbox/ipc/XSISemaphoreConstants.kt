/*
 * Holds the flag and command numbers that the XSI semaphore calls use. The IPC flags are the same
 * on every OS, but GETVAL and SETVAL differ between Linux and macOS. They are chosen when the
 * object is first initialized, and initializing it on any other OS throws.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS

@Suppress("unused")
object XSISemaphoreConstants {
    const val IPC_CREAT = 1024 / 2
    const val IPC_EXCL = 1024

    const val IPC_NOWAIT = 2048 // Don't wait if the operations can't be performed immediately, return EAGAIN

    const val IPC_STAT = 2

    val GETVAL = when (OS.type) {
        OS.Type.Linux -> 12
        OS.Type.Mac -> 5
        else -> throw IllegalStateException("Unsupported OS")
    }
    val SETVAL = when (OS.type) {
        OS.Type.Linux -> 16
        OS.Type.Mac -> 8
        else -> throw IllegalStateException("Unsupported OS")
    }
    const val SEM_UNDO = 1024 * 4
}
