/*
 * Wraps a boolean as an enum whose JSON form is the string "true" or "false"; of(x).toBoolean()
 * returns x.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BackgroundEffects {
  @SerialName("true") AlwaysOn,
  @SerialName("false") TurnOff;

  fun toBoolean() = this == AlwaysOn

  companion object {
    fun of(value: Boolean) = if (value) AlwaysOn else TurnOff
  }
}
