/*
 * Suspends until the dump process's output flow completes, then returns every emitted line as a
 * list.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.flow.toList

internal suspend fun OpenSshAskpassRunnerDumpSshConfigOutput(dumpConfigProcess: OpenSshProcess): List<String> {
	return dumpConfigProcess.getOutput().toList()
}
