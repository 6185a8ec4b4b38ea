/*
 * Serializable project record pairing an id and name with its ProjectKey.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Project(
  val id: String,
  val name: String,
  val key: ProjectKey
)
