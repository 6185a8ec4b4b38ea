/*
 * Keeps an IDE's .vmoptions file in line with the IntelliJ channel extension of a tool instance.
 * Two routes lead into updateVmOptions. The init block forwards every tool-manager transition
 * whose two sides both convert to tool instances. applySettings builds a target instance with new
 * settings and compares it to the current one. updateVmOptions returns early when the extension is
 * unchanged. When the file moves from a custom location back to the default, it deletes the old
 * file. It then edits the file through VmOptionsManager to write Xmx, the toolbox marker property
 * and the IDE directory properties.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Updates the .vmoption files for IntelliJ based IDE tools.
 */
class VmOptionsUpdater(
    private val vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    private val executablePathProvider: ExecutablePathProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : IntelliJSettingsUpdater {

    /**
     * Collection starts as soon as the updater is constructed and runs for as long as the given
     * coroutine scope stays active.
     */
    init {
        coroutineScope.launch {
            toolManager.transitions
                .collect { (from, to) ->
                    val fromToolInstance = from.toToolInstanceOrNull() ?: return@collect
                    val toToolInstance = to.toToolInstanceOrNull() ?: return@collect

                    updateVmOptions(fromToolInstance, toToolInstance)
                }
        }
    }

    override suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories,
    ) {
        // Only IntelliJChannelExtension entries are replaced with copies carrying the new
        // settings; other extensions are kept unchanged and in their order.
        val updatedChannelExtensions = toolInstance.channel.extensions.map {
            if (it is IntelliJChannelExtension) {
                it.copy(
                    defaultVmOptionsLocation = defaultVmOptionsLocation,
                    xmx = xmx,
                    ideDirectories = ideDirectories,
                )
            } else it
        }
        val updatedChannel = toolInstance.channel.copy(extensions = updatedChannelExtensions)

        // Passing the untouched instance as from makes updateVmOptions see the new settings as a
        // difference from the current ones.
        updateVmOptions(
            from = toolInstance,
            to = toolInstance.copy(channel = updatedChannel)
        )
    }

    suspend fun updateVmOptions(
        from: ToolInstance,
        to: ToolInstance,
    ) {
        val tool = to.tool
        val newValue = to.channel.getIntellij() ?: return
        val oldValue = from.channel.getIntellij()
        // A missing old extension (null) never equals the new one, so an instance gaining the
        // IntelliJ extension still gets its file written.
        if (oldValue == newValue) {
            return
        }

        // -Dide.managed.by.toolbox should always be set to full path to Toolbox binary
        val vmOptionsPath = to.getVmoptionsPath() ?: return
        val oldVmOptionsPath = from.getVmoptionsPath()

        if (vmOptionsPath != oldVmOptionsPath) {
            Logger.info("Changed .vmoptions file location: $oldVmOptionsPath -> $vmOptionsPath")

            // ideAVM.vmoptions -> ideBVM.vmoptions:
            // a location changed, if ideA location was in .config directory and we decided to remove setting
            // We have to remove ideAVM.vmoptions
            if (from.channel.getIntellij()?.defaultVmOptionsLocation == false
                && to.channel.getIntellij()?.defaultVmOptionsLocation == true
            ) {
                // The old file is removed only when leaving a custom location for the default one,
                // and only if an old path exists.
                oldVmOptionsPath?.run(fileSystem::delete)
            }
        }

        logChanges(vmOptionsPath, oldValue, newValue)

        // The tool's default Xmx, when present, is handed to the manager as a validation rule for
        // the edited file.
        val defaultXmx = tool.getIntellijExtension()?.defaultXmx?.let { VmOption.createXmxOption(it) }
        vmOptionsManager.edit(
            vmOptionsPath, VmOptionsManager.ValidationRules(defaultXmx)
        ) {
            // A null xmx leaves whatever -Xmx the file already holds.
            newValue.xmx?.let { newXmx ->
                applyVmOption(VmOption.createXmxOption(newXmx))
            }
            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

            val newIDEDirectories = newValue.ideDirectories.asPropertyToPathMap()
            // Properties with no directory in the new settings are removed, so cleared directories
            // do not linger in the file.
            getIdeaDirectoryPathProperties().forEach { property ->
                val directory = newIDEDirectories[property]?.value
                if (directory != null) {
                    setSystemProperty(property, directory)
                } else {
                    removeSystemProperty(property)
                }
            }
        }
    }

    /**
     * Writes only debug log lines and does not touch the file.
     */
    private fun logChanges(
        vmoptionsPath: Path,
        oldValue: IntelliJChannelExtension?,
        newValue: IntelliJChannelExtension
    ) {
        Logger.debug("==Updated '$vmoptionsPath'==")
        val oldXmx = oldValue?.xmx
        val newXmx = newValue.xmx
        if (oldXmx != newXmx) {
            Logger.debug("-Xmx: $oldXmx -> $newXmx")
        }

        val oldIDEDirectories = oldValue?.ideDirectories
        val newIDEDirectories = newValue.ideDirectories
        if (oldIDEDirectories != newIDEDirectories) {
            Logger.debug("IDE directories: $oldIDEDirectories -> $newIDEDirectories")
        }
        Logger.debug("=".repeat(80))
    }
}
