// Stand-in for com.jetbrains.fus.reporting.lion3 (not served by any registry here): makes log events
// from registered events and their values, checks the values against the fields' inline rules, and
// hands each event to the writer.
package com.jetbrains.fus.reporting.lion3

import com.intellij.internal.statistic.eventLog.validator.ValidationRules
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.BaseEventId
import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.VarargEventId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

interface FeatureUsageLogWriter {
  fun writeEvent(event: LogEvent)
}

class FeatureUsageLogger(
  private val recorderVersion: Int,
  private val sessionId: String,
  private val build: Any,
  private val bucket: Int,
  private val writer: FeatureUsageLogWriter,
) {
  fun log(event: EventId) = write(event, emptyList())

  fun <T1> log(event: EventId1<T1>, value1: T1) = write(event, listOf(event.field1 to value1))

  fun <T1, T2> log(event: EventId2<T1, T2>, value1: T1, value2: T2) =
    write(event, listOf(event.field1 to value1, event.field2 to value2))

  fun <T1, T2, T3> log(event: EventId3<T1, T2, T3>, value1: T1, value2: T2, value3: T3) =
    write(event, listOf(event.field1 to value1, event.field2 to value2, event.field3 to value3))

  fun <T : FieldListDescription> logVararg(event: VarargEventId<T>, block: T.() -> Unit) {
    val fields = event.fields().apply(block)
    write(event, fields.values.map { (f, v) -> f to v })
  }

  /** Marks [group] as reported in this period, so that its events that did not happen count as none. */
  fun logBaseline(group: EventLogGroup) = writer.writeEvent(newEvent(group, "baseline", emptyMap()))

  @Suppress("UNCHECKED_CAST")
  private fun write(event: BaseEventId, values: List<Pair<EventField<*>, Any?>>) {
    val data = LinkedHashMap<String, JsonElement>()
    for ((field, value) in values) {
      if (value == null) continue
      val json = (field as EventField<Any?>).getValue(value).json
      data[field.name] = if (ValidationRules.acceptsLocally(field.validationRule, json)) json else JsonPrimitive(ValidationRules.REJECTED)
    }
    writer.writeEvent(newEvent(event.group, event.eventId, data))
  }

  private fun newEvent(group: EventLogGroup, id: String, data: Map<String, JsonElement>) = LogEvent(
    recorderVersion.toString(), sessionId, build.toString(), bucket.toString(), System.currentTimeMillis(),
    LogEventGroup(group.id, group.version.toString()),
    LogEventAction(id, state = group.type == EventLogGroup.Type.STATE, data = data))
}
