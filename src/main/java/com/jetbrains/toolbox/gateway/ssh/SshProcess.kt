/*
 * Contract for a running SSH process: lifecycle control, stdin feeding, output flows and a
 * StateFlow of validation failures.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

import java.io.InputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SshProcess {
    fun kill(forcefully: Boolean)

    val isAlive: Boolean

    /**
     * When null, createSocketOverProxy throws instead of connecting.
     */
    val dynamicForwardingPort: Int?

    fun consumeInput(stream: InputStream)
    fun consumeInput(altInput: ByteArray)

    /**
     *  Force-close stdin of the process.
     */
    fun closeInput()

    suspend fun awaitFinished(): Int

    suspend fun getOutput(): Flow<String>
    suspend fun getErrorOutput(): Flow<String>

    /**
     * FORWARDING_PROHIBITED in this set stops socket retries early.
     */
    val sshFailures: StateFlow<Set<SshValidationFailure>>
}
