package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * A universal configurator for tools that can be installed and updated. Use this configurator as an alternative
 * to using [ToolInstallConfigurator] and [ToolUpdateConfigurator] separately when the same configuration logic
 * is applied independently of install or update flow.
 */
abstract class UniversalToolConfigurator : ToolInstallConfigurator, ToolReconfigurator, ToolUpdateConfigurator {

    /**
     * Configures the given [ToolInstance]. The configuration logic depends only on the state of
     * the [ToolInstance] itself and the fact that at the time of configuration the tool is properly installed.
     * If you need to access the settings of the previous configuration of the tool, use the dedicated
     * [ToolUpdateConfigurator.configureAfterUpdate] method.
     */
    abstract suspend fun configure(toolInstance: ToolInstance): ToolInstance

    /**
     * Final, like the install and reconfigure hooks, so every flow runs the same configure.
     * previousToolInstance is ignored.
     */
    final override suspend fun configureAfterUpdate(
        toolInstance: ToolInstance,
        previousToolInstance: ToolInstance,
    ): ToolInstance {
        return configure(toolInstance)
    }

    final override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
        return configure(toolInstance)
    }

    /**
     * Reconfiguring an already configured tool runs the same configure again.
     */
    final override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        return configure(toolInstance)
    }

    /**
     * Both properties take the ToolInstallConfigurator defaults, naming that supertype explicitly
     * among the implemented interfaces.
     */
    override val displayName: StateFlow<LocalizableString>
        get() = super<ToolInstallConfigurator>.displayName

    override val priority: ToolConfigurator.Priority
        get() = super<ToolInstallConfigurator>.priority
}
