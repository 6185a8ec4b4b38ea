/*
 * Supplies the after-install step for the generic configuring worker by binding it to the
 * ConfiguringAfterInstall state and a list of install configurators.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

class ConfiguringAfterInstallStateWorker(
  configurators: List<ToolInstallConfigurator>
) : ConfiguringStateWorker<ChannelState.ConfiguringAfterInstall, ToolInstallConfigurator>(
  ChannelState.ConfiguringAfterInstall::class, configurators
) {
  override suspend fun apply(
    state: ChannelState.ConfiguringAfterInstall,
    configurator: ToolInstallConfigurator,
    tool: ToolInstance
  ): ToolInstance? {
    // Only the tool instance is passed on, and the configurator's result, including null, goes
    // back to the base class unchanged.
    return configurator.configureAfterInstall(tool)
  }
}
