/*
 * Looks up a ToolBuild for a counterpart and returns null when none is found.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

interface ClientBuildInfoProvider {

    suspend fun getBuild(version: ToolCounterpart): ToolBuild?

}
