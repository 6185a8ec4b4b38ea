/*
 * Decodes one host binding from JSON keys HostIp and HostPort, where only port belongs to Binding.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.Binding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CliBinding(
  @SerialName("HostIp") val ip: String,
  @SerialName("HostPort") override val port: Int
) : Binding
