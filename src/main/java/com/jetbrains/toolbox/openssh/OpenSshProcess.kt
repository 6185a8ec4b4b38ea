/*
 * Contract for a launched ssh child process: start it, feed or close its stdin, read stdout and
 * stderr as string flows, watch events, await the exit code, and close it, optionally forcibly.
 */
package com.jetbrains.toolbox.openssh

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

interface OpenSshProcess {
	val id: String
	val command: Array<out String>
	suspend fun start()
	val isFinished: Boolean
	suspend fun awaitFinished(): Int
	fun consumeInput(inputStream: InputStream)
	fun consumeInput(bytes: ByteArray)
	fun closeInput()
	suspend fun getOutput(): Flow<String>
	suspend fun getErrorOutput(): Flow<String>
	val events: Flow<SshEvent>
	val dynamicForwardingPort: Int?
	fun close(force: Boolean)
}
