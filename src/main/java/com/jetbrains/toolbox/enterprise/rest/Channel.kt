/*
 * Serializable id and name pair; the id is private to the class but is still serialized and
 * compared.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
  private val id: String,
  val name: String
)
