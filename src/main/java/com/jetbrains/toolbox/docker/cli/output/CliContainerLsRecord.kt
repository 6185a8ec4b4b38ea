/*
 * Decodes one container listing record from JSON keys ID, Names and Status.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ContainerLsRecord

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CliContainerLsRecord(
  @SerialName("ID") override val id: String,
  @SerialName("Names") override val names: String?,
  @SerialName("Status") val status: String
) : ContainerLsRecord
