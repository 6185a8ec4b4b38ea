/*
 * Supplies the after-update step for the generic configuring worker by binding it to the
 * ConfiguringAfterUpdate state and a list of update configurators.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

class ConfiguringAfterUpdateStateWorker(
  configurators: List<ToolUpdateConfigurator>
) : ConfiguringStateWorker<ChannelState.ConfiguringAfterUpdate, ToolUpdateConfigurator>(
  ChannelState.ConfiguringAfterUpdate::class, configurators
) {
  override suspend fun apply(
    state: ChannelState.ConfiguringAfterUpdate,
    configurator: ToolUpdateConfigurator,
    tool: ToolInstance
  ): ToolInstance? {
    // Unlike the install step, the configurator also receives the tool instance from before the
    // update, which is read from the state.
    return configurator.configureAfterUpdate(tool, state.previousToolInstance)
  }
}
