/*
 * Keeps an in-memory map from ImageId to image data, filled from data URLs, image files or
 * caller-supplied loaders, and saves it to disk in two formats. When either cache file exists, the
 * constructor reads both before it returns. It then launches a writer and registers a hook that
 * writes again before exit. writeCache saves the chosen ids as JSON through a temp file and an
 * atomic move, then rewrites the line-based old-format file the same way. fileLock guards the
 * final files and tempFileLock guards the temp files; failed loads are kept as NoImage and are
 * never written.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.feed.dataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.getFileExtension
import com.jetbrains.toolbox.tools.image.getMediaType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

// not a public API
private val cacheSerializer = MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())

class ImageManagerImpl(private val fileSystem: FileSystem,
                       cacheDir: Path,
                       private val oldCachePath: Path,
                       exitTrigger: ExitTrigger,
                       private val coroutineScope: CoroutineScope) : ImageManager {

    // The JSON cache file is images.json inside cacheDir, and its temp file is images.json.tmp
    // next to it.
    private val cachePath: Path

    // Serializes reads of cachePath and oldCachePath with the moves that replace them, so a read
    // and a replace of either file never overlap.
    private val fileLock = Mutex()
    // A single lock covers both temp files, so two concurrent writeCache calls cannot write the
    // same .tmp file at the same time.
    private val tempFileLock = Mutex()

    // Holds CachedImage for images that loaded and NoImage for ids whose load failed, so failures
    // are remembered; getCachedImage treats NoImage as absent.
    private val images = ConcurrentHashMap<ImageId, CacheValue>()

    init {
        this.cachePath = cacheDir.resolve("images.json")
        // The instance is published as the shared ImageManager while the constructor is still
        // running and before the cache is loaded.
        ImageManager.INSTANCE = this
        if (fileSystem.exists(this.cachePath) || fileSystem.exists(this.oldCachePath)) {
            // runBlocking holds the constructing thread until both files are read, so images is
            // already populated when the constructor returns.
            runBlocking {
                this@ImageManagerImpl.initFromCache()
            }
        }
        startWritingCache(coroutineScope, exitTrigger)
    }

    private fun startWritingCache(cs: CoroutineScope, exitTrigger: ExitTrigger) {
        // This set is shared by the launched writer and the exit hook, and each of them adds every
        // current key before writing.
        val imageIdsToCache = HashSet<ImageId>()
        // This write happens once, when the scope runs the job, and saves whatever ids images
        // holds at that moment.
        val writer = cs.launch {
            imageIdsToCache.addAll(images.keys)
            writeCache(imageIdsToCache)
        }

        // On exit the writer is cancelled and awaited first, so the two writes never overlap;
        // after that, all keys present now are added and written.
        exitTrigger.beforeExit {
            writer.cancelAndJoin()
            imageIdsToCache.addAll(images.keys)
            writeCache(imageIdsToCache)
        }
    }

    internal suspend fun writeCache(interestingIds: Set<ImageId>) {
        val imagesToCache = mutableMapOf<ImageId, CacheValue.CachedImage>()
        // Ids that have no entry or only a NoImage entry are skipped, so only images that loaded
        // are saved; with no such ids, an empty map is written.
        interestingIds.forEach { interestingId ->
            val cachedImage = getCachedImage(interestingId) ?: return@forEach
            imagesToCache[interestingId] = cachedImage
        }

        // For a cachePath of /c/images.json, the temp file is /c/images.json.tmp.
        val tempFile = "$cachePath.tmp".toPath()
        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }
            try {
                fileSystem.sink(tempFile).buffer().use { sink ->
                    Json.encodeToBufferedSink(cacheSerializer, imagesToCache, sink)
                }
            } catch (e: Exception) {
                // When the write fails, the method returns before the move, so the existing
                // images.json and the old-format file stay as they were.
                Logger.error(e, "Failed to write the image cache")
                return
            }
        }

        fileLock.withLock {
            // The atomic move replaces images.json in a single step, so a reader sees either the
            // old file or the new one, never a partial file.
            fileSystem.atomicMove(tempFile, cachePath)
        }
        // After every successful JSON write, the old-format file is rewritten from the same map.
        writePreviousCache(imagesToCache)
    }

    // An absent file or one that cannot be decoded gives an empty map, so a damaged cache leaves
    // the manager empty instead of failing the constructor.
    private suspend fun readCache(): Map<ImageId, CacheValue.CachedImage> = fileLock.withLock {
        if (!fileSystem.exists(cachePath)) {
            emptyMap()
        } else {
            try {
                fileSystem.source(cachePath).buffer().use { source ->
                    Json.decodeFromBufferedSource<Map<ImageId, CacheValue.CachedImage>>(cacheSerializer, source)
                }
            } catch (e: Exception) {
                Logger.warn(e, "Failed to read the image cache")
                mapOf()
            }
        }
    }

    private suspend fun initFromCache() {
        val cache = readCache()
        // previousCache contains only ids that are missing from the JSON cache, so the second
        // putAll adds old-format entries without replacing newer ones.
        val previousCache = readPreviousCache(cache.keys)
        images.putAll(cache)
        images.putAll(previousCache)
    }

    // Old cache format: one "<id> <file://path or data URL>" entry per line.
    private suspend fun writePreviousCache(images: Map<ImageId, CacheValue.CachedImage>) {
        // Unlike writeCache, this method does not catch exceptions, so a write failure here
        // propagates to the caller.
        val tempFile = "$oldCachePath.tmp".toPath()
        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }
            fileSystem.sink(tempFile).buffer().use { sink ->
                for ((imageId, imageData) in images) {
                    sink.writeUtf8(imageId.toString())
                    sink.writeUtf8(" ")
                    val path = imageData.sourcePath
                    if (path != null) {
                        sink.writeUtf8("file://")
                        sink.writeUtf8(path.toString())
                    } else {
                        sink.writeUtf8(
                            dataUrl(getMediaType(imageData.imageData.type).presentation(), imageData.imageData.bytes).value
                        )
                    }
                    sink.writeUtf8("\n")
                }
            }
        }

        fileLock.withLock {
            fileSystem.atomicMove(tempFile, oldCachePath)
        }
    }

    // Each line is split at its first space into an id and a value; lines without a space are
    // skipped, and so are ids that the JSON cache already provides.
    private suspend fun readPreviousCache(alreadyExistingIds: Set<ImageId>): Map<ImageId, CacheValue.CachedImage> {
        return fileLock.withLock {
            if (!fileSystem.exists(oldCachePath)) {
                return@withLock emptyMap()
            } else {
                fileSystem.source(oldCachePath).buffer().use { source ->
                    val result = HashMap<ImageId, CacheValue.CachedImage>()
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: continue
                        val chunks = line.split(" ", limit = 2)
                        if (chunks.size != 2) continue

                        val (key, value) = chunks
                        val imageId = ImageId(key)
                        if (imageId in alreadyExistingIds) continue

                        // The image is loaded again from the file or data URL, and entries whose
                        // data cannot be read are dropped.
                        fromOldFormat(value)?.let {
                            result[imageId] = it
                        }
                    }

                    result
                }
            }
        }
    }

    // Returns null, and logs a warning, both for unknown ids and for ids whose load failed.
    override fun resolve(imageId: ImageId): ImageData? {
        val cachedImage = getCachedImage(imageId)

        if (cachedImage == null) {
            Logger.warn("Unknown image id: $imageId")
            return null
        }

        return cachedImage.imageData
    }

    override fun getPathOrNull(imageId: ImageId): Path? {
        return getCachedImage(imageId)?.sourcePath
    }

    private fun getCachedImage(imageId: ImageId): CacheValue.CachedImage? {
        // The as? cast turns both a missing entry and a NoImage entry into null.
        return images[imageId] as? CacheValue.CachedImage
    }

    // The key is the hex SHA-256 of the URL text, so the same data URL always gives the same id
    // and is parsed only once; a failed parse is stored as NoImage and returns null on this call
    // and on every later one.
    override fun convert(dataUrl: DataUrl): ImageId? {
        val digest = SHA256.also { it.update(dataUrl.value.toByteArray()) }
        val key = ImageId(digest.digest().toHex())
        return when (images.computeIfAbsent(key) {
            val imageData = readImageData(dataUrl, true)
            if (imageData != null) CacheValue.CachedImage(imageData, null) else CacheValue.NoImage
        }) {
            CacheValue.NoImage -> null
            else -> key
        }
    }

    // The key hashes the path text followed by a single 1 or 0 byte for withMask, so one file read
    // with and without the mask gets two different ids. Unlike the data URL overload, this one
    // reads the file on every call and overwrites the entry.
    override suspend fun convert(imagePath: Path, withMask: Boolean): ImageId? {
        val digest = SHA256.also {
            it.update(imagePath.toString().toByteArray())
            it.update(if (withMask) 1 else 0)
        }

        val key = ImageId(digest.digest().toHex())

        val imageData = loadImage { readImageData(imagePath, withMask) }
        images[key] = if (imageData != null) CacheValue.CachedImage(imageData, imagePath) else CacheValue.NoImage
        return if (imageData != null) key else null
    }

    // The image is stored under the caller's id; a loader that returns null or throws leaves
    // NoImage in the map and makes the method return false.
    override suspend fun cacheImage(imageId: ImageId, loader: suspend () -> ImageData?): Boolean {
        val imageData = loadImage(loader)
        images[imageId] = if (imageData != null) CacheValue.CachedImage(imageData, null) else CacheValue.NoImage
        return imageData != null
    }

    // CancellationException is rethrown so coroutine cancellation still propagates, while any
    // other Throwable is logged and treated as no image.
    private suspend fun loadImage(loader: suspend () -> ImageData?): ImageData? {
        return try {
            loader()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(e)
            null
        }
    }

    private suspend fun fromOldFormat(value: String): CacheValue.CachedImage? {
        if (value.startsWith("file://")) {
            val path = value.removePrefix("file://").toPath()
            val imageData = readImageData(path, true) ?: return null
            return CacheValue.CachedImage(imageData, path)
        } else {
            val imageData = readImageData(DataUrl(value), true) ?: return null
            return CacheValue.CachedImage(imageData, null)
        }
    }

    // The parsed media type is compared with the media type presentation of each ImageType, and
    // log messages show only the first 100 characters of the URL.
    private fun readImageData(dataUrl: DataUrl, withMask: Boolean): ImageData? {
        val (mediaType, rawData) = mediaTypeToRawData(dataUrl) ?: run {
            Logger.warn("Couldn't parse image data URI ${dataUrl.value.take(100)}...")
            return null
        }

        val imageType = ImageType.entries.firstOrNull { getMediaType(it).presentation() == mediaType }
        if (imageType == null) {
            Logger.warn("Unknown media type $mediaType for image data URI ${dataUrl.value.take(100)}...")
            return null
        }

        return ImageData(rawData, imageType, withMask)
    }

    private suspend fun readImageData(imagePath: Path, withMask: Boolean): ImageData? {
        // Relative paths are rejected before the file system is touched.
        if (imagePath.isRelative) {
            Logger.warn("Can't use relative path $imagePath to read image")
            return null
        }

        // The image type comes only from the file extension, so a file whose extension matches no
        // ImageType is rejected without being read.
        val imageType = ImageType.entries.firstOrNull { getFileExtension(it).matches(imagePath) }
        if (imageType == null) {
            Logger.warn("Unknown extension for image file $imagePath")
            return null
        }

        // The existence check and the read run on the IO dispatcher, and a missing file returns
        // null without logging anything.
        return withContext(Dispatchers.IO) {
            if (!fileSystem.exists(imagePath)) {
                return@withContext null
            }

            try {
                val content = fileSystem.source(imagePath).buffer().use { it.readByteArray() }
                ImageData(content, imageType, withMask)
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't read the image at $imagePath")
                null
            }
        }
    }
}
