/*
 * Holds two strings, id and key, in a kotlinx-serializable data class compared by value.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class UserParameter(
  val id: String,
  val key: String,
)
