/*
 * Serializable set of channel backups; equal entries, compared as data classes, collapse into one.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBackupOptions(
    val entries: Set<ChannelBackupEntry> = emptySet()
)
