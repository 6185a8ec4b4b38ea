package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What this machine and app offer (see toolboxAppCapabilitiesTemplate), checked against the
 * "requirements" of feed packages and patches.
 */
class Capabilities(val values: Map<String, Comparable<*>>) {
  override fun toString(): String = "Capabilities($values)"
}

/**
 * Returns one message per requirement this machine does not meet; empty when all are met.
 * A requirement is a value to equal, a list of values to equal one of, or an object with
 * "min"/"max" bounds (inclusive) or "eq"/"neq"; values compare as version numbers.
 */
fun Capabilities.checkCompatibilityIssues(requirements: Map<String, JsonElement>): List<String> =
  requirements.mapNotNull { (key, requirement) ->
    val actual = values[key]?.toString() ?: return@mapNotNull "'$key' is required ($requirement), but unknown here"
    if (requirement.isMetBy(actual)) null else "'$key' is $actual, required: $requirement"
  }

private fun JsonElement.isMetBy(actual: String): Boolean = when (this) {
  is JsonNull -> true
  is JsonPrimitive -> sameVersion(actual, content)
  is JsonArray -> any { it.isMetBy(actual) }
  is JsonObject -> entries.all { (op, bound) ->
    val b = (bound as? JsonPrimitive)?.content ?: return@all bound.isMetBy(actual)
    when (op) {
      "min" -> BuildNumber(actual) >= BuildNumber(b)
      "max" -> BuildNumber(actual) <= BuildNumber(b)
      "eq" -> sameVersion(actual, b)
      "neq" -> !sameVersion(actual, b)
      else -> false
    }
  }
}

private fun sameVersion(actual: String, required: String) =
  actual.equals(required, ignoreCase = true) || BuildNumber(actual).compareTo(BuildNumber(required)) == 0
