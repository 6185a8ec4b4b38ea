package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The format of a patch in the feed; only IntelliJ patches are applied. */
@Serializable
enum class PatchFormat {
  @SerialName("intellij")
  IntelliJ,

  Unknown
}
