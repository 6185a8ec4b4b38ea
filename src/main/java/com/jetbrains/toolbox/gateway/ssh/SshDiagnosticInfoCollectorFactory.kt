/*
 * Builds one SshDiagnosticInfoCollector per environment, and every collector it creates shares the
 * same output dump and file system.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.FileSystem

class SshDiagnosticInfoCollectorFactory(
    private val sshOutputDumpImpl: SshOutputDumpImpl,
    private val fileSystem: FileSystem
) {

    fun create(devEnvironmentId: DevEnvironmentId) =
        SshDiagnosticInfoCollector(devEnvironmentId, sshOutputDumpImpl, fileSystem)
}
