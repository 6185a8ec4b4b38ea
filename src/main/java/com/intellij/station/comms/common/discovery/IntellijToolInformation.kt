package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/** What an IntelliJ-based IDE tells about itself in its [IdeHello]. */
@Serializable
data class IntellijToolInformation(
  val installationDirectory: String? = null,
  val builtInServerPort: Int,
  val toolboxNotificationToken: String? = null,
)
