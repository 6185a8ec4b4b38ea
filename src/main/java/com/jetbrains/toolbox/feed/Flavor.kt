/*
 * Serializable holder whose only property is a FlavorId value.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class Flavor(
  val id: FlavorId,
)
