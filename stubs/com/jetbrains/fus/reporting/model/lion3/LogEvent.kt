// Stand-in for com.jetbrains.fus.reporting.model.lion3 (not served by any registry here): the event
// log's records and the report sent to the statistics server.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LogEventGroup(val id: String, val version: String)

@Serializable
data class LogEventAction(val id: String, val state: Boolean = false, val count: Int = 1,
                          val data: Map<String, JsonElement> = emptyMap())

@Serializable
data class LogEvent(
  @SerialName("recorder_version") val recorderVersion: String,
  val session: String,
  val build: String,
  val bucket: String,
  val time: Long,
  val group: LogEventGroup,
  val event: LogEventAction,
)

@Serializable
data class ValidatedFusRecord(val events: List<LogEvent>)

@Serializable
data class ValidatedFusReport(val recorder: String, val device: String, val product: String, val internal: Boolean,
                              val records: List<ValidatedFusRecord>)
