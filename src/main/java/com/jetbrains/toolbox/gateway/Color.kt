/*
 * Serializable colour made of a hex string and an opacity that defaults to fully opaque.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
class Color(
  val hex: String,
  val opacity: Float = 1f,
)
