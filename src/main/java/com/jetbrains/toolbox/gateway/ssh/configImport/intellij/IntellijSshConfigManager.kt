/*
 * Builds a live list of SSH configurations imported from installed IntelliJ-based tools. The
 * mapping runs over the tool manager's model state and keeps only installed tools that have an
 * IntelliJ config directory. Each such directory is passed to the importer, and the results are
 * deduplicated across tools by user, host and port. The surviving configurations are then grouped
 * back by the tool that supplied them.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.intellij.plugins.intelliJConfigDirectory
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.StateFlow

class IntellijSshConfigManager(toolManager: ToolManager, importer: IntellijSshConfigImporter) {
    val configurations: StateFlow<List<IntellijImportedConfigurations>> =
        toolManager.model.mapState { state ->
            state.values
                .filter { it.tool is InstalledTool }
                .mapNotNull {
                    // Each element is cast to State to read its config directory, and tools
                    // without one are dropped; importing runs inside the mapping, so it happens
                    // again each time the mapping is evaluated.
                    val configDirectory = (it as State).intelliJConfigDirectory
                    if (configDirectory != null) {
                        val channelTool = it.tool as InstalledTool
                        val configs = importer.import(configDirectory)
                        channelTool to configs
                    } else {
                        null
                    }
                }
                .removeDuplicates()
        }

    // Keeps one configuration per user/host/port. A configuration already taken from another tool is only
    // replaced when both major versions are known and the earlier tool's version is not higher.
    private fun List<Pair<InstalledTool, List<IntellijImportedConfiguration>>>.removeDuplicates(): List<IntellijImportedConfigurations> {
        val deduplicatedMap = fold(mapOf<ConfigDiscriminator, Pair<InstalledTool, IntellijImportedConfiguration>>()) { resultMap, itemToAdd ->
            val tool = itemToAdd.first
            val configs = itemToAdd.second
            val configsWithDiscriminators = configs.map { it.toDiscriminator() to it }
            // Only this tool's configurations that survive the filter are added, and tools are
            // processed in model order, so the outcome depends on which tool comes first.
            val configsWithDiscriminatorsToProcess = configsWithDiscriminators.filter {
                if (resultMap.containsKey(it.first)) {
                    val existingTool = resultMap.getValue(it.first).first
                    val previousVersion = existingTool.majorVersion
                    // Example: an existing 2023 tool and a new 2024 tool give 2023 > 2024 = false,
                    // so the 2024 config replaces it; equal versions also replace; a null version
                    // on either side keeps the existing entry.
                    val existingToolNewer = if (previousVersion != null) {
                        val currentVersion = tool.majorVersion
                        (if (currentVersion != null) previousVersion > currentVersion else null) != false
                    } else {
                        true
                    }
                    !existingToolNewer
                } else {
                    true
                }
            }

            // Map plus pairs overwrites equal keys, so if one tool has two configs with the same
            // user/host/port, its later one wins.
            resultMap + configsWithDiscriminatorsToProcess.map { it.first to (tool to it.second) }
        }.values

        // groupBy keeps first-appearance order; a tool whose configurations were all replaced gets
        // no entry at all.
        return deduplicatedMap.groupBy { it.first }
            .map {
                val tool = it.key
                // The display name joins toolName and versionName with a space.
                IntellijImportedConfigurations(tool.toolId, "${tool.toolName} ${tool.versionName}", it.value.map { it.second })
            }
    }

    private fun IntellijImportedConfiguration.toDiscriminator() =
        ConfigDiscriminator(user = sshConfig.username, host = sshConfig.host, port = sshConfig.port)

    /**
     * A data class, so map-key equality and hashing use all three fields.
     */
    private data class ConfigDiscriminator(val user: String, val host: String, val port: Int)
}
