/*
 * Holds per-build settings decoded with kotlinx.serialization, passing the VM options path, each
 * option string and each plugin-map key through FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Only userVmOptionsPath must be present when decoding; missing fields default to an empty set, a
 * new DefaultConfigDirectories or an empty map.
 */
@Serializable
data class IntelliJBuildProperties(
    @Serializable(with = FeedInterningStringSerializer::class) private val
    userVmOptionsPath: String,

    /** VM options that are not applicable */
    private val incompatibleVmOptions: Set<
        @Serializable(with = FeedInterningStringSerializer::class)
        String
        > = emptySet(),

    val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),

    val localizationPlugins: Map<
        @Serializable(with = FeedInterningStringSerializer::class)
        String, LocalizationPluginInfo
        > = emptyMap()
)
