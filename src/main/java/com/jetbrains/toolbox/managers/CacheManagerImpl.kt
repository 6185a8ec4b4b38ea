/*
 * Keeps one value in a state flow backed by a JSON file. The file is decoded once on construction,
 * falling back to the default when it is missing or unreadable. A launched coroutine then writes
 * each emitted value to disk, deleting the file whenever the value equals the default.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class CacheManagerImpl<T>(
    private val path: Path,
    private val serializer: KSerializer<T>,
    private val fileSystem: FileSystem,
    private val defaultValue: T,
    imageManager: ImageManager,
    coroutineScope: CoroutineScope
) : CacheManager<T> {

    /**
     * Unknown keys are skipped on read, default-valued properties are left out on write, and maps
     * with non-primitive keys are encoded as arrays.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        isLenient = true
        prettyPrint = true
        allowStructuredMapKeys = true
    }

    /**
     * Must stay below parser, because loadCache reads it during initialization.
     */
    override val cache = MutableStateFlow(loadCache() ?: defaultValue)

    init {
        // A state flow emits its current value at once, so on start the loaded value is rewritten,
        // or the file is deleted when loading fell back to the default.
        coroutineScope.launch { cache.collectLatest { saveToFile(it) } }
    }

    private fun loadCache(): T? {
        if (!fileSystem.exists(path)) {
            return null
        }
        return try {
            fileSystem.source(path).buffer().use { source ->
                val data = parser.decodeFromBufferedSource(serializer, source)
                Logger.info("Retrieved from file: $path")
                data
            }
        } catch (e: SerializationException) {
            Logger.warn("Could not decode cache from '$path', reason: ${e.message}")
            null
        } catch (e: Exception) {
            Logger.warn(e, "Could not read cache from '$path'")
            null
        }
    }

    internal fun saveToFile(value: T) {
        // Compared with equals, so a structurally equal value also counts as the default.
        if (value != defaultValue) {
            try {
                if (!fileSystem.exists(path)) {
                    // Parent directories are created only when the file is absent.
                    path.parent?.let { fileSystem.createDirectories(it) }
                }
                fileSystem.sink(path).buffer().use { sink ->
                    parser.encodeToBufferedSink(serializer, value, sink)
                }
                Logger.debug("Saved cache to '$path'")
            } catch (e: Exception) {
                Logger.warn(e, "Could not write cache to '$path'")
            }
        } else { // if there is default value in the cache, remove the corresponding file
            try {
                if (fileSystem.exists(path)) {
                    fileSystem.delete(path)
                    Logger.info("Successfully removed the file under $path path")
                } else {
                    Logger.info("There is no file under $path to remove")
                }
            } catch (e: Exception) {
                Logger.error(e, "Unable to remove the file under $path path")
            }
        }
    }

    /**
     * Deletion happens later, in the collector launched from init.
     */
    override fun reset() {
        cache.value = defaultValue
    }
}
