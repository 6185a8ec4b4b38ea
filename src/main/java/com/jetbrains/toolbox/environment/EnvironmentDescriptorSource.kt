/*
 * Loads a JSON environment descriptor from a single file into a state flow. It reads the file once
 * at construction and again on each change event after watching starts. Every read turns a missing
 * file or any failure into null, so collectors see null rather than an exception.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use
import org.tinylog.kotlin.Logger

class EnvironmentDescriptorSource(
    private val environmentFile: Path,
    private val fileSystem: FileSystem
) {
    /**
     * Unknown keys and relaxed JSON syntax are accepted instead of failing the whole load.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * This must stay below json, because the initial read uses it during construction.
     */
    private val _descriptor = MutableStateFlow(readDescriptorFromFile())
    val descriptor: StateFlow<EnvironmentDescriptorDto?> = _descriptor

    /**
     * This only returns when the events flow ends, so run it in a coroutine that lives as long as
     * watching should.
     */
    suspend fun watchEnvironmentFileForChanges(fileSystemWatcher: FileSystemWatcher) {
        fileSystemWatcher.watch(environmentFile)

        fileSystemWatcher.events
            .filter { it.file == environmentFile && it.type == FileSystemWatcher.EventType.CHANGE }
            .collectLatest {
                Logger.info("Environment file may have changed, reloading")
                _descriptor.value = readDescriptorFromFile()
            }
    }

    private fun readDescriptorFromFile(): EnvironmentDescriptorDto? {
        if (!fileSystem.exists(environmentFile)) return null

        return try {
            Logger.info("Loading environment file '$environmentFile'")

            fileSystem.source(environmentFile).buffer().use {
                json.decodeFromBufferedSource<EnvironmentDescriptorDto?>(it)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to load '$environmentFile'")
            null
        }
    }
}
