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
 * Each requirement is an object of operators over one capability, as in
 * `"cpu_arch": {"$eq": "x64"}` or `"glibc": {"$gte": "2.28"}`; values compare as version numbers.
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
    val b = (bound as? JsonPrimitive)?.content
    when (op) {
      "\$eq" -> b != null && sameVersion(actual, b)
      "\$ne" -> b != null && !sameVersion(actual, b)
      "\$gt" -> b != null && BuildNumber(actual) > BuildNumber(b)
      "\$gte" -> b != null && BuildNumber(actual) >= BuildNumber(b)
      "\$lt" -> b != null && BuildNumber(actual) < BuildNumber(b)
      "\$lte" -> b != null && BuildNumber(actual) <= BuildNumber(b)
      "\$in" -> bound.isMetBy(actual)
      "\$nin" -> !bound.isMetBy(actual)
      else -> false
    }
  }
}

private fun sameVersion(actual: String, required: String) =
  actual.equals(required, ignoreCase = true) || BuildNumber(actual).compareTo(BuildNumber(required)) == 0
