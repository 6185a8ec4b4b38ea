/*
 * Joins an in-memory pipe and returns its reading end first and its writing end second.
 */
package com.jetbrains.toolbox.docker.io

import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.CoroutineScope

suspend fun createPipe(coroutineScope: CoroutineScope): Pair<InputStream, OutputStream> {
    val input = PipedInputStream()
    // Passing input here connects both ends, so no separate connect() call is needed.
    val output = PipedOutputStream(input)

    return Pair(input, output)
}
