/*
 * Builds test tags for installed tools; a tool named Foo yields installedTool_Foo.
 */
package com.jetbrains.toolbox.ui.components.tools

object ToolsListTestTags {
  fun installedToolTestTag(toolName: String): String = "installedTool_$toolName"
}
