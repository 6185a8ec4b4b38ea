/*
 * Keeps the cached environment list as one JSON file through okio. load rebuilds the map keyed by
 * provider and environment id, and save writes only the map's values. Both methods log and swallow
 * any exception, so a corrupt or unreadable file loads as an empty map instead of throwing.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Cache for storing project information to the disk.
 */
class RemoteProjectCache(val file : Path, val fileSystem : FileSystem) {
    /**
     * Unknown keys are skipped and invalid values fall back to defaults when reading. Defaults and
     * nulls are left out when writing, and the output is pretty-printed.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
    }

    /**
     * Reads the stored project information from the disk.
     */
    fun load() : Map<DevEnvironmentId, CachedEnvironmentDto> {
        // A missing file is not an error and logs nothing.
        if (!fileSystem.exists(file)) {
            return emptyMap()
        }
        try {
            return fileSystem.source(file).buffer().use<BufferedSource, Map<DevEnvironmentId, CachedEnvironmentDto>> {
                // If two stored entries share the same provider and environment id, associateBy
                // keeps the last one.
                parser.decodeFromBufferedSource<List<CachedEnvironmentDto>>(it).associateBy<CachedEnvironmentDto, DevEnvironmentId> {
                    DevEnvironmentId(DevEnvironmentProviderId(it.providerId), it.environmentId)
                }
            }
        } catch (err : Exception) {
            Logger.error(err, "Failed to deserialize project list from file '$file'")
            return emptyMap()
        }
    }

    /**
     * Writes the given projects to the disk.
     */
    fun save(state: Map<DevEnvironmentId, CachedEnvironmentDto>) {
        // Parent directories must exist before the sink opens. A path with no parent skips this
        // step.
        file.parent?.let { fileSystem.createDirectories(it) }
        try {
            // The sink replaces any existing contents of the file.
            fileSystem.sink(file).buffer().use {
                parser.encodeToBufferedSink(state.values, it)
            }
        } catch (err : Exception) {
            // The caller is not told that the write failed.
            Logger.error(err, "Failed to serialize project list to file '$file'")
        }
    }
}
