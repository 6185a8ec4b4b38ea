/*
 * Configurator contract that can also rebuild an existing instance, returning the updated one.
 */
package com.jetbrains.toolbox.tools.model

interface ToolReconfigurator : ToolConfigurator {
    suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance
}
