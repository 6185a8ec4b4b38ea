/*
 * Holds a port number and protocol, encoded through ExposedPortAsStringSerializer instead of the
 * generated field-by-field serializer.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ExposedPort

import kotlinx.serialization.Serializable

@Serializable(with = ExposedPortAsStringSerializer::class)
data class CliExposedPort(
  override val port: Int,
  val protocol: String
) : ExposedPort
