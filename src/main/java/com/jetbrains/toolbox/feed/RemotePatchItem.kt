/*
 * Describes one patch entry from a remote feed that moves an application between two builds on one
 * OS, with its download URL, size and checksums.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An absent type becomes Unknown and an absent command becomes an empty list; url, command entries
 * and requirement keys go through FeedInterningStringSerializer, while requirement values stay raw
 * JSON.
 */
@Serializable
data class RemotePatchItem(
    @SerialName("application_id")
    val applicationType: ApplicationType,
    @SerialName("from_build")
    val buildFrom: BuildNumber,
    @SerialName("to_build")
    val buildTo: BuildNumber,
    val os: RemoteOs,
    val type: PatchFormat = PatchFormat.Unknown,
    @Serializable(FeedInterningStringSerializer::class)
    val url: String,
    val size: Long,
    val checksums: List<RemoteChecksum>,
    val auth: Authenticator? = null,
    val command: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
    val asserts: PatchAsserts? = null,
    val requirements: Map<@Serializable(FeedInterningStringSerializer::class) String, JsonElement>? = null,
)
