/*
 * Reads, saves and removes the disabled plugin IDs of a tool instance; matches tells whether this
 * manager handles that instance.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolDisabledPluginsManager {

    suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId>

    suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>)

    suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance)

    fun matches(toolInstance: ToolInstance): Boolean
}
