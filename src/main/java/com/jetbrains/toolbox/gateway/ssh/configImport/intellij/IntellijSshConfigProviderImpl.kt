/*
 * Converts the manager's imported configurations into the provider's ImportedSshConfigs model, one
 * group per tool. It reads the StateFlow's current value at call time, so each call returns the
 * latest snapshot without subscribing.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import okio.Path.Companion.toPath

class IntellijSshConfigProviderImpl(private val importManager: IntellijSshConfigManager) : ImportedSshConfigProvider {
    override fun getImportedSshConfigs(): List<ImportedSshConfigs> =
        importManager.configurations.value.map { internalConfigs ->
            ImportedSshConfigs(internalConfigs.toolName, internalConfigs.toolType.toString(), internalConfigs.configurations.map { config ->
                ImportedSshConfig(config.sshConfig.id, config.sshConfig.customName, ImportedSshConnectionInfo(
                    config.sshConfig.host, config.sshConfig.port, config.sshConfig.username, listOfNotNull(config.sshConfig.keyPath).toMutableList()
                ), config.sshRecents.projects.map {
                    // The project name is the last segment of projectPath, and projectPath is
                    // passed a second time in a later argument.
                    ImportedProjectStubImpl(it.projectPath.toPath().segments.last(), it.projectPath, it.productCode, it.latestUsedIde.buildNumber, it.projectPath, it.latestUsedIde.pathToIde)
                })
            })
        }
}
