/*
 * Suspends until the process's output flow completes, then returns its items joined by newlines;
 * the result is empty when there were none.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import kotlinx.coroutines.flow.toList

internal class OpenSshConnectionStdoutDeferred(private val internalProcess: OpenSshConnection.InternalSshProcess) {
  suspend operator fun invoke(): String = internalProcess.getOutput().toList().joinToString(separator = "\n")
}
