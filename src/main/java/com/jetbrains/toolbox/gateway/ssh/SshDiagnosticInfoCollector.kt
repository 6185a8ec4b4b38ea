/*
 * Copies the SSH output files recorded for one environment into an "sshOutputs" folder under the
 * logs root. The environment id is fixed at construction, so each collector serves exactly one
 * environment.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Path

class SshDiagnosticInfoCollector(
    private val devEnvironmentId: DevEnvironmentId,
    private val sshOutputDumpImpl: SshOutputDumpImpl,
    private val fileSystem: FileSystem
) : DiagnosticInfoCollector {

    override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) {
        val sshOutputs = sshOutputDumpImpl.getFilesForEnvironment(devEnvironmentId)
        // Returning early means no empty folder is created when nothing was recorded.
        if (sshOutputs.isEmpty()) return
        val targetPath = logsRootFolder.toOkioPath().resolve("sshOutputs")
        fileSystem.createDirectory(targetPath)
        // Each file keeps its own name inside the target folder.
        sshOutputs.forEach { sshOutputFile ->
            fileSystem.copy(sshOutputFile, targetPath / sshOutputFile.name)
        }
    }
}
