/*
 * Holds one shared plugin identifier, created once in a singleton object.
 */
package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.gateway.PluginId

object Devcontainers {
  val pluginId: PluginId = PluginId("Devcontainers")
}
