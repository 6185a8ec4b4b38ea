/*
 * Holds a media type as main type, subtype, optional syntax suffix and parameters, serializable
 * through kotlinx. For example, presentation gives "application/vnd.x+json;charset=utf-8".
 */
package com.jetbrains.toolbox.common.mime

import kotlinx.serialization.Serializable

/**
 * A media type.
 */
@Serializable
class MediaType(private val mainType: String,
                private val subType: String,
                private val syntax: String? = null,
                private val parameters: Map<String, String> = mapOf()) {

  /**
   * @return A string representation of the [MediaType] instance.
   */
  fun presentation() =
    "$mainType/$subType" + (if (syntax != null) "+$syntax" else "") + parameters.entries.joinToString(separator = "") { e -> ";${e.key}=${e.value}" }

  /**
   * Syntax and parameters are ignored, so "text/plain;charset=utf-8" equals "text/plain". hashCode
   * uses the same two fields to stay consistent with this.
   */
  override fun equals(other: Any?) =
    (this === other) || (other is MediaType)
      && (mainType == other.mainType)
      && (subType == other.subType)

  override fun hashCode() = 31 * mainType.hashCode() + subType.hashCode()

  override fun toString() =
    "MediaType(mainType=$mainType, subType=$subType, syntax=$syntax, parameters=$parameters)"

}
