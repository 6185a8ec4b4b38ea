/*
 * Describes one downloadable package of an application as an immutable record that
 * kotlinx.serialization can decode and encode: target platform, architecture filter, package type,
 * download URL and size, checksums, launch command, and hooks to run after install or before
 * uninstall. Every string-typed value, including map keys and list elements, goes through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Only platform, archFilter, type, downloadUrl and downloadSize have no default, so input that
 * lacks any of them fails to decode; all other fields fall back to null, zero, empty collections
 * or a fresh AdditionalInstallAction. Because platform is private, it is still serialized and
 * counted in the generated equals, hashCode and copy, but other code cannot read it.
 */
@Serializable
data class Distribution(
    private val platform: ToolPlatform,
    val archFilter: ArchFilter,
    val type: ApplicationPackageType,
    val stripDirectories: Int = 0,
    val command: @Serializable(with = FeedInterningStringSerializer::class) String? = null,
    val arguments: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    val embeddedClient: EmbeddedClient? = null,
    @Serializable(with = FeedInterningStringSerializer::class) val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    val requirements: Map<@Serializable(with = FeedInterningStringSerializer::class) String, Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(with = FeedInterningStringSerializer::class) String>> = emptyMap(),
    val dotDesktopExtraEntries: Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(with = FeedInterningStringSerializer::class) String> = emptyMap(),
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    @Serializable(with = FeedInterningStringSerializer::class) val startupWmClass: String? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Serializable(with = FeedInterningStringSerializer::class) val iconPath: String? = null,
)
