/*
 * Writes a JSON configuration file for VSCode-type tools into a well-known directory, at most once
 * per configurator instance, triggered by the first refresh of such a tool. The file holds a
 * freshly generated random notification token, the absolute executable path, and the enterprise
 * machine config path when one is loaded. Refreshes of all other tools pass through untouched.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.VSCodeConfig
import com.jetbrains.toolbox.tools.model.VSCodeTbaConfig
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Writes the VSCode configuration file once, on the first refresh of a VSCode-type tool.
 */
class VSCodeConfigurator(
    private val filesystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val executablePathProvider: ExecutablePathProvider,
) : ToolRefreshHandler {
    /**
     * The flag is set before the write runs, so a write that throws is not retried by later
     * refreshes.
     */
    private val wroteConfigOnInit = AtomicBoolean(false)

    /**
     * Always returns the given instance unchanged, so the file write is purely a side effect.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // We write the config only once, the first time a VSCode-type tool refresh is received.
        // Other tools neither write nor take the flag.
        if (WellKnownApplications.isVSCodeType(toolInstance.tool.toolId) && !wroteConfigOnInit.getAndSet(true)) {
            // The atomic getAndSet lets only one of several concurrent VSCode refreshes reach this
            // call.
            writeConfig()
        }
        return toolInstance
    }

    /**
     * Callable directly, bypassing the flag, and each call generates a new token and overwrites
     * the file.
     */
    fun writeConfig() {
        // tbeMachineConfigPath is null when no enterprise config, or no path within it, is loaded.
        val config = VSCodeConfig(
            VSCodeTbaConfig(
                notificationToken = UUID.randomUUID().toString(),
                tbeAuthCmd = executablePathProvider.absolutePath
            ),
            tbeMachineConfigPath = enterpriseConfigManager.config.value?.configPath?.toString()
        )
        // Parent directories are created first so the sink can open the file, and okio's
        // createDirectories does not fail if they already exist.
        val configPath = wellKnownPaths.vSCodeConfigDir.resolve("config.json").also {
            it.parent?.let(filesystem::createDirectories)
        }
        // The sink replaces any existing content, and use closes the buffered sink, which flushes
        // the encoded JSON to disk.
        filesystem.sink(configPath).buffer().use {
            jsonx.encodeToBufferedSink(VSCodeConfig.serializer(), config, it)
        }
        Logger.debug("Wrote vscode configuration to $configPath")
    }
}
