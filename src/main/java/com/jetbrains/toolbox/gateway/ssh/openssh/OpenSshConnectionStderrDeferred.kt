/*
 * Suspends until the process's error output flow completes, then joins its items with newlines;
 * the result is empty when there were none.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import kotlinx.coroutines.flow.toList

internal class OpenSshConnectionStderrDeferred(private val internalProcess: OpenSshConnection.InternalSshProcess) {
  suspend operator fun invoke(): String = internalProcess.getErrorOutput().toList().joinToString(separator = "\n")
}
