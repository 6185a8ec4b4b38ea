/*
 * Checks the current model snapshot for any channel whose tool is
 * WellKnownApplications.jetBrainsClient.
 */
@file:JvmName("ToolManagerKt")

package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.WellKnownApplications

fun ToolManager.hasFrontendTools(): Boolean =
    model.value.values.any { it.tool.toolId == WellKnownApplications.jetBrainsClient }
