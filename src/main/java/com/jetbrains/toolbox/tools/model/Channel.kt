package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Tool channel.
 */
@Serializable
data class Channel(
    /**
     * The user-friendly name of a channel.
     */
    val customName: String? = null,
    /**
     * The update filter for the channel.
     */
    val updateFilter: UpdateFilter,
    /**
     * Installation directory of a local tool.
     */
    @JsonNames("installationFolder")
    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path,
    /**
     * Whether the tool is automatically updated by Toolbox App.
     */
    val autoUpdate: Boolean = false,
    /**
     * Backup options for the channel.
     */
    val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
    /**
     * The local tool will also run as an administrator.
     */
    val runAsAdministrator: Boolean = false,
    /**
     * Launch arguments passed to the tool.
     */
    val launchArguments: List<String> = emptyList(),
    /**
     * Whether a quality filter was detected for the channel. False by default.
     */
    val qualityFilterDetected: Boolean = false,
    val history: ChannelHistory = ChannelHistory(),
    val extensions: List<ChannelExtension> = emptyList(),
    @Serializable(with = OkioPathSerializer::class) val launchCommandOverride: Path? = null
) {
    /**
     * Stateless singleton reached as Channel.Factory without a Channel instance. It declares no
     * members, so anything called on it other than the Any members must be an extension function
     * declared on Channel.Factory.
     */
    object Factory
}
