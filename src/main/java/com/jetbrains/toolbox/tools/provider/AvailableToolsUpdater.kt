/*
 * Single-method transform from one set of versioned tools to another; as a fun interface, it can
 * be given as a lambda.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions

fun interface AvailableToolsUpdater {

    fun update(tools: Set<ToolWithVersions>): Set<ToolWithVersions>
}
