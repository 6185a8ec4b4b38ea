/*
 * Holds a list of Repository entries in a kotlinx-serializable data class.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class VcsData(
  val repositories: List<Repository>,
)
