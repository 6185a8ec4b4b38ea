/*
 * Serializable single-string wrapper, encoded as a nested object inside Project's JSON.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ProjectKey(
  val key: String
)
