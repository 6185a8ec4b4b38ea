/*
 * Lists installed tools from the tool manager's current model and pairs each one with its resolved
 * shell launcher name. Channels with no installed tool are dropped, and so are tools whose name
 * resolves to null, so the list can be shorter than the model.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class InstalledToolProviderImpl(
    toolManagerProvider: ToolManagerProvider,
    private val shellLauncherNameResolver: ShellLauncherNameResolver,
) : InstalledToolProvider {
    /**
     * Fetched on the first listing rather than at construction, then reused.
     */
    private val toolManager by lazy { toolManagerProvider.toolManager }

    override fun getInstalledTools(): List<ToolInfo> =
        toolManager.model.value.values
            .mapNotNull { channel ->
                // `channel` is the state of a channel; it yields a tool instance only
                // when a tool is installed in it
                val tool = channel.toToolInstanceOrNull()
                    ?: return@mapNotNull null

                // resolveName runs before of(), so a tool without a name never builds a ToolInfo.
                ToolInfo.of(
                    tool,
                    shellLauncherNameResolver.resolveName(tool)
                        ?: return@mapNotNull null
                )
            }
}
