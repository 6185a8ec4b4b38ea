/*
 * Treats the jetBrainsClient and toolbox application types as hidden and applies that to tools
 * through toolId, compiled into the EphemeralToolKt class.
 */
@file:JvmName("EphemeralToolKt")

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications

val ApplicationType.hidden
  get() =
    this == WellKnownApplications.jetBrainsClient ||
        this == WellKnownApplications.toolbox

val EphemeralTool.hidden
  get() = this.toolId.hidden
