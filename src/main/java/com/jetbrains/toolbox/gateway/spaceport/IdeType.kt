/*
 * Serializable IDE type record holding identifiers, product code, names, description and default
 * warmup profile.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class IdeType(
  val id: String,
  val toolboxId: String,
  val productCode: String,
  val names: Names,
  val description: String,
  val defaultWarmupProfile: String
)
