/*
 * Decoded image inspect output whose capitalized JSON keys map to properties; architecture and os
 * fulfil ImageInspectRecord.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ImageInspectRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CliImageInspectRecord(
    @SerialName("Id") val id: String,
    @SerialName("RepoTags") val repoTags: List<String>,
    @SerialName("Architecture") override val architecture: String,
    @SerialName("Variant") val variant: String? = null,
    @SerialName("Os") override val os: String
) : ImageInspectRecord
