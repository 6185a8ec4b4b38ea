/*
 * Attaches or refreshes a shell launcher extension on a tool, building it from the currently
 * available tool with the same id. If the tool already has launcher extensions, each one takes the
 * new base name. Otherwise the new extension is appended. A refresh simply repeats the same
 * configuration.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ShellLauncherConfigurator(
    private val extensionFactory: ShellLaunchersToolExtensionFactory,
    private val availableToolsProvider: AvailableToolProvider,
) : UniversalToolConfigurator(),
    ToolRefreshHandler {
    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.HIGHEST

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val tool = toolInstance.tool
        // When no available entry matches the tool id, or no extension results, the instance is
        // returned unchanged.
        val extension = availableToolsProvider.state.value.tools[tool.toolId]?.tool
            ?.let { extensionFactory.createFrom(it) }
            ?: return toolInstance

        return toolInstance.copy(
            tool = if (tool.extensions.any { it is ShellLauncherToolExtension }) {
                tool.copy(
                    extensions = tool.extensions.map {
                        if (it is ShellLauncherToolExtension) {
                            // If copy yields null, the freshly built extension takes that slot
                            // instead.
                            it.copy(baseName = extension.baseName) ?: extension
                        } else {
                            it
                        }
                    },
                )
            } else {
                // The tool has no launcher extension yet, so one is added after the existing
                // extensions, which keep their order.
                tool.copy(extensions = tool.extensions + extension)
            },
        )
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)
}
