/*
 * Wraps a local port-forwarding ssh process on the shared base class. It passes through any agent
 * conflict, and starting it just calls startProcess.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshLocalForwardingProcessImpl(
	override val id: String,
	override val command: Array<String>,
	process: ProcessBuilder,
	sshAgentConflict: SshError.SshAgentConflict?,
	scope: CoroutineScope
) : AbstractOpenSshProcess(
	processBuilder = process,
	sshAgentConflict = sshAgentConflict,
	scope
) {
	override suspend fun start() {
		startProcess()
	}
}
