/*
 * Runs an ordered list of enterprise configuration steps against a tool instance. It first makes
 * sure the instance's channel carries an EnterpriseChannelExtension, then passes each step the
 * instance returned by the step before it, and returns the last result.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Multi-step configurator for enterprise tools. Executes multiple steps sequentially and accumulates their results.
 */
class EnterpriseMultistepToolConfigurator(
    private val steps: List<EnterpriseToolConfigurationStep>
) : ToolReconfigurator {
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration…"))

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        val toolDisplayName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
        Logger.info("Begin TBE multistep configuration for $toolDisplayName. Number of steps=${steps.size}")

        val channel = toolInstance.channel
        // Adds the enterprise channel extension unless the channel already has one
        val toolInstanceWithExtension = toolInstance.copy(
            channel = if (channel.extensions.any { it is EnterpriseChannelExtension }) {
                // The channel is reused unchanged so that running the configurator again does not
                // add a duplicate extension.
                channel
            } else {
                channel.copy(extensions = channel.extensions + EnterpriseChannelExtension())
            }
        )

        // With an empty steps list this returns the extended instance as is; with steps A then B
        // it returns B.execute(A.execute(instance)).
        return steps.fold(toolInstanceWithExtension) { accumulatedToolInstance, step ->
            Logger.info("Executing ${step.displayName.rawValue} step for $toolDisplayName")
            // If a step throws, the exception propagates, the remaining steps are skipped and the
            // finish message is not logged.
            step.execute(accumulatedToolInstance)
        }.also {
            Logger.info("Finish TBE multistep configuration for $toolDisplayName")
        }
    }
}
