// Stand-in for com.jetbrains.fus.reporting.model.metadata (not served by any registry here): the
// allowlist of event groups that the statistics server accepts, and the rules their values must pass.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventGroupRemoteDescriptors(
  val groups: List<EventGroupRemoteDescriptor> = emptyList(),
  val rules: Rules? = null,
  val version: String? = null,
) {
  @Serializable
  data class EventGroupRemoteDescriptor(
    val id: String,
    val builds: List<Range> = emptyList(),
    val versions: List<Range> = emptyList(),
    val rules: Rules? = null,
  )

  /** A range of builds or versions; a missing end is open. */
  @Serializable
  data class Range(val from: String? = null, val to: String? = null)

  @Serializable
  data class Rules(
    @SerialName("event_id") val eventId: Set<String> = emptySet(),
    @SerialName("event_data") val eventData: Map<String, Set<String>> = emptyMap(),
    val enums: Map<String, Set<String>> = emptyMap(),
    val regexps: Map<String, String> = emptyMap(),
  )
}
