// Stand-in for com.intellij.internal.statistic.eventLog.validator (not served by any registry here):
// checks log events against the allowlist that the statistics server publishes, before they are sent.
package com.intellij.internal.statistic.eventLog.validator

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.Rules
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object ValidationRules {
  /** Written in place of a value that no rule accepts. */
  const val REJECTED = "validation.unmatched_rule"
  /** Written in place of a value (or event) that has no rule. */
  const val UNDEFINED = "validation.undefined_rule"

  /** Whether [rule] accepts [value]; named enums and regexps come from [rules] (then [global]). */
  fun matches(rule: String, value: String, rules: Rules?, global: Rules?): Boolean {
    val body = rule.removeSurrounding("{", "}")
    fun enumNamed(n: String) = rules?.enums?.get(n) ?: global?.enums?.get(n)
    fun regexpNamed(n: String) = rules?.regexps?.get(n) ?: global?.regexps?.get(n)
    return when {
      body.startsWith("enum:") -> value in body.removePrefix("enum:").split('|')
      body.startsWith("regexp:") -> Regex(body.removePrefix("regexp:")).matches(value)
      body.startsWith("enum#") -> when (val n = body.removePrefix("enum#")) {
        "boolean" -> enumNamed(n)?.contains(value) ?: (value == "true" || value == "false")
        else -> enumNamed(n)?.contains(value) == true
      }
      body.startsWith("regexp#") -> when (val n = body.removePrefix("regexp#")) {
        "integer" -> regexpNamed(n)?.let { Regex(it).matches(value) } ?: (value.toLongOrNull() != null)
        "float" -> regexpNamed(n)?.let { Regex(it).matches(value) } ?: (value.toDoubleOrNull() != null)
        else -> regexpNamed(n)?.let { Regex(it).matches(value) } == true
      }
      else -> rule == value
    }
  }

  private fun strings(json: JsonElement): List<String> =
    if (json is JsonArray) json.map { it.jsonPrimitive.contentOrNull.orEmpty() } else listOf(json.jsonPrimitive.content)

  /** Whether [json] passes [rules] (every element of a list must); rules naming an enum or regexp can't be checked here. */
  fun acceptsLocally(rules: List<String>, json: JsonElement): Boolean =
    rules.any { '#' in it } || rules.isEmpty() || strings(json).all { v -> rules.any { matches(it, v, null, null) } }

  fun accepts(rules: Set<String>, json: JsonElement, group: Rules?, global: Rules?): Boolean =
    strings(json).all { v -> rules.any { matches(it, v, group, global) } }
}

class SimpleValidationRuleStorage(descriptors: EventGroupRemoteDescriptors, private val parseBuild: (String) -> EventLogBuild?) {
  @Volatile
  var descriptors: EventGroupRemoteDescriptors = descriptors
    private set

  fun update(descriptors: EventGroupRemoteDescriptors) {
    this.descriptors = descriptors
  }

  private fun inRange(value: String, ranges: List<EventGroupRemoteDescriptors.Range>, parse: (String) -> EventLogBuild?): Boolean {
    if (ranges.isEmpty()) return true
    val v = parse(value) ?: return false
    return ranges.any { r ->
      (r.from == null || parse(r.from)?.let { v >= it } == true) && (r.to == null || parse(r.to)?.let { v < it } == true)
    }
  }

  /** The descriptor of group [id] at [version], for [build], or null when the allowlist has none. */
  fun group(id: String, version: String, build: String): EventGroupRemoteDescriptors.EventGroupRemoteDescriptor? =
    descriptors.groups.firstOrNull {
      it.id == id && inRange(version, it.versions, EventLogBuild::fromString) && inRange(build, it.builds, parseBuild)
    }
}

class SensitiveDataValidator(private val storage: SimpleValidationRuleStorage) {
  /**
   * The event as it may be sent: an event of a group or id not in the allowlist keeps no data and
   * takes a marker as its id; each value that its rules don't accept is replaced by a marker.
   */
  fun validateEvent(event: LogEvent): LogEvent {
    val global = storage.descriptors.rules
    val group = storage.group(event.group.id, event.group.version, event.build)
    val rules = group?.rules
    val idAccepted = event.event.id == "baseline" || rules?.eventId?.any { ValidationRules.matches(it, event.event.id, rules, global) } == true
    if (group == null || !idAccepted) {
      val marker = if (group == null) ValidationRules.UNDEFINED else ValidationRules.REJECTED
      return event.copy(event = event.event.copy(id = marker, data = emptyMap()))
    }
    val data = event.event.data.mapValues { (name, json) ->
      val fieldRules = rules?.eventData?.get(name)
      when {
        fieldRules == null -> JsonPrimitive(ValidationRules.UNDEFINED)
        ValidationRules.accepts(fieldRules, json, rules, global) -> json
        else -> JsonPrimitive(ValidationRules.REJECTED)
      }
    }
    return event.copy(event = event.event.copy(data = data))
  }
}
