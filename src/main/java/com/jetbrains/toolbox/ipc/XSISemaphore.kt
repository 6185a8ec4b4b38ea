package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Operates only on semaphore 0 of the set semid.
 */
class XSISemaphore(val semid: Int) {
    /**
     * SETVAL takes the value itself in the semun argument, so it is packed into a pointer-sized
     * constant rather than pointing to memory.
     */
    fun setValue(value: Int) = semctlUniversal(
        XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.SETVAL, Pointer.createConstant(value)
    )
    val value: Int get() = semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.GETVAL, null)

    val otime: NativeLong? get() {
        // The semid_ds layout differs between Linux and macOS, so each gets its own structure. The
        // result is null when IPC_STAT fails.
        val (buf, getOtime) = when (OS.type) {
            OS.Type.Linux -> linux_semid_ds() to { buf: Structure -> (buf as linux_semid_ds).sem_otime }
            OS.Type.Mac -> darwin_semid_ds() to { buf: Structure -> (buf as darwin_semid_ds).sem_otime }
            else -> throw IllegalStateException("Unsupported OS")
        }
        // write() fills the native buffer before the call; read() then copies the kernel's result
        // back into the fields.
        buf.write()
        val success = semctlUniversal(
            XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.IPC_STAT, buf.pointer
        ) != -1
        if (!success) {
            return null
        }
        buf.read()
        return getOtime(buf)
    }

    /**
     * Changes the semaphore value from 1 to 0 (or whatever the current value is to a value that's 1 lower)
     */
    fun take() = semop(-1)

    /**
     * Leaves the value unchanged (+1 then -1) and changes otime to the current time
     */
    fun noopWithOtimeChange() = semop(1, -1)

    private fun semop(vararg ops: Short): Int {
        val opsStructs = sembuf().toArray(ops.size)
        ops.forEachIndexed { i, op ->
            (opsStructs[i] as sembuf).apply {
                sem_num = 0 // single semaphore
                sem_op = op
                // Undo the operation when the process exits and never block
                sem_flg = (XSISemaphoreConstants.SEM_UNDO or XSISemaphoreConstants.IPC_NOWAIT).toShort()
            }
        }
        // All ops in one call apply atomically or not at all. With IPC_NOWAIT, a take on a zero
        // value returns -1 instead of blocking.
        return XSISemaphoreSysCalls.INSTANCE.semop(semid, opsStructs, opsStructs.size)
    }

    private fun semctlUniversal(sysCalls: XSISemaphoreSysCalls, semid: Int, cmd: Int, arg: Pointer?) = when {
        OS.isMac && Platform.isARM() -> {
            // On macOS arm64 variadic arguments go on the stack, not the register buffers,
            // so the argument is modelled explicitly with padding in front of it
            sysCalls.semctl(
                semid, 0, cmd,
                // Add padding for union semun
                NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0),
                NativeLong(0),
                // union semun arg;
                arg
            )
        }
        // Here the argument goes through ordinary variadic passing.
        OS.isLinux || OS.isMac -> {
            sysCalls.semctl(semid, 0, cmd, arg)
        }

        else -> throw IllegalStateException("Unsupported OS or platform")
    }

    override fun toString() = "$semid"
}
