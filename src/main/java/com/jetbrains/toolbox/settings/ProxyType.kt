/*
 * Serializable proxy modes, each written in serialized form as the lowercase name given by its
 * SerialName.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProxyType {
  @SerialName("disabled") Disabled,
  @SerialName("system") System,
  @SerialName("automatic") Automatic,
  @SerialName("http") HTTP,
  @SerialName("socks") SOCKS
}
