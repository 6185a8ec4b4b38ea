/*
 * Removes enterprise settings from a tool instance. If its channel or tool carries enterprise
 * data, each configuration step runs in list order, and every step gets the previous step's
 * result. Enterprise extensions are then filtered out of both channel and tool. Instances with no
 * enterprise data pass through unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseCleanupToolConfigurator(
  private val steps: List<EnterpriseToolConfigurationStep>
) : ToolReconfigurator {

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    // Skips the steps and logging when neither side has enterprise data, so ordinary tools come
    // back as the same object.
    if (toolInstance.channel.enterprise == null && toolInstance.tool.enterpriseExtension == null) {
      return toolInstance
    }

    val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
    Logger.info("Begin TBE multistep cleanup configuration for $toolName. Number of steps=${steps.size}")
    val configuredInstance = steps.fold(toolInstance) { currentToolObject, step ->
      step.execute(currentToolObject)
    }
    Logger.info("Finish TBE multistep cleanup configuration for $toolName")
    // Filtering happens after the steps, so each step still sees the enterprise extensions it
    // works on.
    return configuredInstance.copy(
      channel = configuredInstance.channel.copy(
        extensions = configuredInstance.channel.extensions.filter { it !is EnterpriseChannelExtension },
      ),
      tool = configuredInstance.tool.copy(
        extensions = configuredInstance.tool.extensions.filter { it !is EnterpriseToolExtension },
      )
    )
  }
}
