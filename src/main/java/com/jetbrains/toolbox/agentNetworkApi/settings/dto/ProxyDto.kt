package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/** The agent's proxy settings; the password is set separately and never sent back. */
@Serializable
data class ProxyDto(
  val type: Type,
  val configurationUrl: String,
  val host: String,
  val port: Int,
  val username: String,
) {
  @Serializable
  enum class Type { Disabled, System, Automatic, HTTP, SOCKS }
}
