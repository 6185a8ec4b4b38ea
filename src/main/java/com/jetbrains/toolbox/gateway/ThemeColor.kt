/*
 * Holds a light and a dark Color as one serializable value.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
class ThemeColor(
  val light: Color,
  val dark: Color
)
