/*
 * Stores tool instances as one JSON file per channel id inside a single directory, and reads them
 * back as a map keyed by the channel id taken from each file name. Every public operation runs
 * under one mutex, so reads, writes, retains and removes never interleave. Reading lists the JSON
 * files, decodes each one, logs and drops unknown extensions, and skips files that fail to parse
 * rather than throwing. Writing encodes to a temporary file first and then atomically moves it
 * over the target, deleting the temporary file if encoding fails.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UnknownExtension
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Implements reading and writing channels into the provided channel file directory.
 * Internally protected against concurrent reads and writes with the `directoryLock`.
 */
@VisibleForTesting
class ChannelFileHelperImpl(
    private val channelFileDirectory: Path,
    private val channelSerializersModule: SerializersModule,
    private val fileSystem: FileSystem
) : ChannelFileHelper {
    /**
     * A coroutine Mutex is not reentrant, so the private helpers called inside withLock must not
     * take the lock themselves.
     */
    private val directoryLock = Mutex()

    /**
     * These settings make decoding tolerant of unknown keys, lenient syntax and invalid values for
     * fields that have defaults. Omitting defaults and nulls keeps the written files small.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
        serializersModule = channelSerializersModule
    }

    private val jsonExtension = FileExtension("json")

    /**
     * Returns true when the path can be used as a directory, creating it and any missing parents
     * if needed. Returns false, after logging, if creation throws or the path exists but is not a
     * directory.
     */
    private fun checkDirectory(path: Path): Boolean {
        if (!fileSystem.exists(path)) {
            return try {
                fileSystem.createDirectories(path)
                true
            } catch (e: Exception) {
                Logger.error(e, "Couldn't create directory $path")
                false
            }
        }

        if (!fileSystem.metadata(path).isDirectory) {
            Logger.warn("$path is not a directory")
            return false
        }

        return true
    }

    /**
     * Returns an empty map when the directory is unusable. A file that fails to parse is left out
     * of the result instead of failing the whole read.
     */
    override suspend fun readAll(): Map<ChannelId, ToolInstance> {
        return directoryLock.withLock {
            if (!checkDirectory(channelFileDirectory)) {
                return emptyMap()
            }

            val channelFiles = listChannelFiles()
            channelFiles.mapNotNull { channelFile ->
                readFromFile(channelFile)?.let { toolInstance ->
                    Pair(pathToChannelId(channelFile), toolInstance)
                }
            }.toMap()
        }
    }

    private fun listChannelFiles(): List<Path> {
        // If the directory can't be listed, it is treated as empty. Only names accepted by the
        // JSON extension are kept.
        val channelFiles = fileSystem.listOrNull(channelFileDirectory) ?: emptyList()
        return channelFiles.filter { path -> jsonExtension.matches(path) }
    }

    override suspend fun write(channelId: ChannelId, toolInstance: ToolInstance) {
        directoryLock.withLock {
            // The toolbox channel is checked before the directory, so writing it never creates the
            // directory.
            if (channelId == WellKnownChannelId.toolbox) {
                // we don't save the toolbox channel
                return
            }
            if (!checkDirectory(channelFileDirectory)) {
                return
            }
            val path = channelIdToPath(channelId)
            // The temporary file sits next to the target, so the atomic move stays within the same
            // directory and readers never see a partly written file.
            val tempPath = channelFileDirectory.resolve("${path.name}.tmp")
            val written = fileSystem.sink(tempPath).buffer().use { sink ->
                try {
                    parser.encodeToBufferedSink(
                        ToolInstance.serializer(), toolInstance, sink
                    )
                    true
                } catch (e: Exception) {
                    val message = "Couldn't write to $path"
                    // Serialization problems are logged as warnings and other failures as errors.
                    // Both leave written false.
                    when (e) {
                        is SerializationException -> Logger.warn(e, message)
                        else -> Logger.error(e, message)
                    }
                    false
                }
            }
            // The existing file is replaced only after a complete encode. On failure the old
            // content stays in place.
            if (written) {
                fileSystem.atomicMove(tempPath, path)
            } else {
                fileSystem.delete(tempPath)
            }
        }
    }

    /**
     * Deletes every channel file whose derived id is not in channelIds. An empty collection
     * removes all channel files.
     */
    override suspend fun retain(channelIds: Collection<ChannelId>) {
        directoryLock.withLock {
            if (!checkDirectory(channelFileDirectory)) {
                return
            }
            val channelFiles = listChannelFiles()
            val idsToRetain = channelIds.toSet()
            for (file in channelFiles) {
                if (!idsToRetain.contains(pathToChannelId(file))) {
                    fileSystem.delete(file)
                }
            }
        }
    }

    override suspend fun remove(channelId: ChannelId) {
        directoryLock.withLock {
            fileSystem.delete(channelIdToPath(channelId))
        }
    }

    /**
     * Any exception, whether from I/O or decoding, is logged and turned into null, which readAll
     * then skips.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private fun readFromFile(path: Path): ToolInstance? {
        return try {
            val toolInstance =
                fileSystem.source(path).buffer().use { source ->
                    parser.decodeFromBufferedSource(ToolInstance.serializer(), source)
                }
            reportUnknownExtensions(toolInstance)
            // Returns a copy in which UnknownExtension entries, already logged above, are removed
            // from both the channel and tool extension lists.
            toolInstance.copy(
                channel = toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions.filter { it !is UnknownExtension }),
                tool = toolInstance.tool.copy(
                    extensions = toolInstance.tool.extensions.filter { it !is UnknownExtension }),
            )
        } catch (e: Exception) {
            Logger.error(e, "Couldn't parse $path")
            null
        }
    }

    /**
     * Logs how many unknown extensions the channel and the tool each carry, with their raw obj
     * payloads, so the dropped data stays visible.
     */
    private fun reportUnknownExtensions(toolInstance: ToolInstance) {
        val unknownChannelExtensions = toolInstance.channel.extensions.filterIsInstance<UnknownExtension>()
        if (unknownChannelExtensions.isNotEmpty()) {
            Logger.warn(
                "Removed ${unknownChannelExtensions.size} unknown channel extension(s): ${
                    unknownChannelExtensions.map { it.obj }
                }"
            )
        }

        val unknownToolExtensions = toolInstance.tool.extensions.filterIsInstance<UnknownExtension>()
        if (unknownToolExtensions.isNotEmpty()) {
            Logger.warn(
                "Removed ${unknownToolExtensions.size} unknown tool extension(s): ${
                    unknownToolExtensions.map { it.obj }
                }"
            )
        }
    }

    private fun channelIdToPath(channelId: ChannelId) =
        channelFileDirectory.resolve(jsonExtension.appendTo(channelId.value))

    /**
     * The inverse of channelIdToPath: the file name with the JSON extension removed becomes the
     * id.
     */
    private fun pathToChannelId(path: Path) = ChannelId(jsonExtension.removeFrom(path.name))
}
