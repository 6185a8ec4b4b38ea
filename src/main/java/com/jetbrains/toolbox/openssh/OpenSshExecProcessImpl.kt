/*
 * Wraps an ssh command-execution process on the shared base class. It passes through any agent
 * conflict and exposes the dynamic forwarding port, which may be null.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshExecProcessImpl(
	override val id: String,
	override val command: Array<String>,
	process: ProcessBuilder,
	sshAgentConflict: SshError.SshAgentConflict?,
	override val dynamicForwardingPort: Int?,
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
