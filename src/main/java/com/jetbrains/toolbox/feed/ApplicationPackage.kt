/*
 * Describes one downloadable package from a feed as a kotlinx.serialization data class: its target
 * OS and package type, download URL, size and checksums, plus an optional launch command,
 * arguments, desktop entries and icon path.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only os, type, url and size must be present when decoding, since every other field has an empty,
 * null or zero default; SerialName maps the snake_case keys.
 */
@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,
    @Serializable(FeedInterningStringSerializer::class) val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),

    @SerialName("strip_directories") val stripDirectories: Int = 0,
    @Serializable(FeedInterningStringSerializer::class) val command: String = "",
    val arguments: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
    val requirements: JsonObject? = null,
    @SerialName("desktop_file_additional_entries") val dotDesktopExtraEntries: Map<@Serializable(FeedInterningStringSerializer::class) String, @Serializable(FeedInterningStringSerializer::class) String> = emptyMap(),
    @Serializable(FeedInterningStringSerializer::class) @SerialName("icon_path") val iconPath: String? = null,
)
