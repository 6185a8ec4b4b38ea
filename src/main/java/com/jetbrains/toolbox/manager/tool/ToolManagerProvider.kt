/*
 * Exposes a ToolManager through one property for components that need it.
 */
package com.jetbrains.toolbox.manager.tool

interface ToolManagerProvider {

    val toolManager: ToolManager

}
