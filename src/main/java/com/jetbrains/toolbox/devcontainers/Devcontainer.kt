/*
 * Describes a container by id and name, plus its inspect and config results as observable state.
 */
package com.jetbrains.toolbox.devcontainers

import kotlinx.coroutines.flow.StateFlow

interface Devcontainer {
  val id: String
  val presentableName: String
  val inspectInfo: StateFlow<InspectContainerResult>
  val config: StateFlow<ConfigParseResult>
}
