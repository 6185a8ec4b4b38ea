/*
 * Data class implementing Devcontainer, so equality and copy cover all four constructor
 * properties.
 */
package com.jetbrains.toolbox.devcontainers

import kotlinx.coroutines.flow.StateFlow

data class DevcontainerImpl(
  override val id: String,
  override val presentableName: String,
  override val inspectInfo: StateFlow<InspectContainerResult>,
  override val config: StateFlow<ConfigParseResult>,
) : Devcontainer
