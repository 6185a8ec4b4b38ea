/*
 * Describes which repository version is selected, as a closed set of variants serialized
 * polymorphically with kotlinx.serialization, where each variant's SerialName is written as its
 * discriminator value.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface InternalRepositoryVersion {
  @Serializable
  @SerialName("latest")
  public data object LatestInternalRepositoryVersion : InternalRepositoryVersion

  @Serializable
  @SerialName("all")
  public data object AllInternalRepositoryVersion : InternalRepositoryVersion

  /**
   * The only variant carrying data, encoding its VersionDefinition under the "specific"
   * discriminator.
   */
  @Serializable
  @SerialName("specific")
  public data class SpecificInternalRepositoryVersion(val version: VersionDefinition) : InternalRepositoryVersion

  @Serializable
  @SerialName("unknown")
  public data object UnknownInternalRepositoryVersion : InternalRepositoryVersion
}
