/*
 * Bundles a remote process's address, raw streams and transport statistics, and wraps both streams
 * in a buffered reader and writer.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.flow.StateFlow
import java.io.InputStream
import java.io.OutputStream

data class RemoteToolboxProcess(
    val address: String,
    val input: InputStream,
    val output: OutputStream,
    val transportStats: StateFlow<TransportStatistics>
) {
    val reader = input.bufferedReader()
    val writer = output.bufferedWriter()
}
