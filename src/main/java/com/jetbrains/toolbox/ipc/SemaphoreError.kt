package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS

/**
 * The errno values the semaphore syscalls are expected to fail with; EAGAIN and EIDRM differ
 * between Linux and macOS.
 */
enum class SemaphoreError(val code: Int) {
    ENOENT(2),
    EAGAIN(if (OS.type == OS.Type.Mac) 35 else 11),
    EEXIST(17),
    EINVAL(22),
    EIDRM(if (OS.type == OS.Type.Mac) 82 else 43),
}
