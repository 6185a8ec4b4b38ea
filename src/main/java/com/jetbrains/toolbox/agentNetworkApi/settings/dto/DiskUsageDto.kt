/*
 * Serializable disk-usage snapshot combining cleanup flags with leftover, download-cache and
 * backup sizes, each size carried as a Long.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
data class DiskUsageDto(
    val cleaningDownloadCache: Boolean,
    val removingPreviousVersions: Boolean,
    val hasLeftovers: Boolean,
    val leftoversSize: Long,
    val downloadCacheSize: Long,
    val isDownloadCacheEmpty: Boolean,
    val backupsSize: Long,
)
