/*
 * Holds the channel states of the tools inside a dev environment.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelState

data class DevEnvironmentContentsState(
  val tools: List<ChannelState>
)
