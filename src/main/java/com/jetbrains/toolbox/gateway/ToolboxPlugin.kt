/*
 * Describes a plugin by id, name, icon and install state, and readable formats it as "name: id".
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.project.IconSet

sealed interface ToolboxPlugin {
  val xmlId: PluginId
  val name: String
  val icon: IconSet
  val installed: Boolean
  val builtIn: Boolean
}

val ToolboxPlugin.readable: String get() = "$name: $xmlId"
