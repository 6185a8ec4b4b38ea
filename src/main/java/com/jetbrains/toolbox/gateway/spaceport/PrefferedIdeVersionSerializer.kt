/*
 * Picks the concrete PreferredIdeVersion subtype for a JSON object by reading its "className"
 * string, then hands the whole object to that subtype's generated serializer. Only the three
 * listed names are accepted.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object PrefferedIdeVersionSerializer : JsonContentPolymorphicSerializer<PreferredIdeVersion>(PreferredIdeVersion::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<PreferredIdeVersion> {
    // A missing key or JSON null gives null, which falls through to the else branch and fails with
    // 'null' in the message. An element that is not an object throws inside jsonObject.
    val className = element.jsonObject["className"]?.jsonPrimitive?.contentOrNull
    return when (className) {
      "PreferredIdeVersion.Fixed" -> PreferredIdeVersion.Fixed.serializer()
      "PreferredIdeVersion.TeamcityBuild" -> PreferredIdeVersion.TeamcityBuild.serializer()
      "PreferredIdeVersion.LatestOfQuality" -> PreferredIdeVersion.LatestOfQuality.serializer()
      else -> error("Unknown preferred IDE version type '$className'")
    }
  }
}
