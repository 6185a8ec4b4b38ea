/*
 * Runs an ssh config-dump process on the shared base class, with no agent conflict passed in;
 * starting it just calls startProcess.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshDumpConfigProcessImpl(
	override val id: String,
	override val command: Array<String>,
	process: ProcessBuilder,
	scope: CoroutineScope
) : AbstractOpenSshProcess(
	processBuilder = process,
	sshAgentConflict = null,
	scope
) {
	override suspend fun start() {
		startProcess()
	}
}
