package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance

// The enterprise code asks WellKnownApplications with the tool as an argument; these forward to its
// member extensions.
fun WellKnownApplications.isVSCodeType(toolId: ApplicationType): Boolean = toolId.isVSCodeType()

fun <T> WellKnownApplications.ifNonVSCodeOrNull(toolInstance: ToolInstance, t: () -> T): T? = toolInstance.ifNonVSCodeOrNull(t)
