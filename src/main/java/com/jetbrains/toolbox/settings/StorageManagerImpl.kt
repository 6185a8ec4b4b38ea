/*
 * Keeps a Storage value in a state flow backed by a JSON file. The file is read once at
 * construction, and outside install mode a coroutine in the given scope writes each value the
 * collector sees back to the file. When the file cannot be read or parsed, a default Storage is
 * built, with onboarding marked finished if it is suppressed. Outside install mode, a missing
 * first-run date is filled from the parent directory's modification time, and that update itself
 * triggers a save.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer

class StorageManagerImpl(
    private val storageFile: Path,
    isInstall: Boolean,
    suppressOnboarding: Boolean,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : StorageManager {

    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    /**
     * Loaded before init runs, so the collector's first emission writes the loaded or default
     * value to disk.
     */
    override val storage = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

    init {
        if (!isInstall) {
            coroutineScope.launch {
                storage.collect { saveStorage() }
            }

            if (storage.value.firstRunDate == null) {
                storage.update { previous ->
                    previous.copy(
                        firstRunDate = firstRunDate().toISOString()
                    )
                }
            }
        }
    }

    /**
     * Falls back to DISTANT_PAST when the file has no parent or its metadata is unavailable.
     */
    private fun firstRunDate(): Instant =
        (
                storageFile.parent?.let { location ->
                    fileSystem.metadataOrNull(location)?.lastModifiedAtMillis
                }
                    ?.let { Instant.fromEpochMilliseconds(it) }
                ?: Instant.DISTANT_PAST
                )

    @Suppress("SwallowedException")
    private fun loadStorage(isInstall: Boolean, suppressOnboarding: Boolean): Storage {
        return try {
            val string = fileSystem.source(storageFile).buffer().use {
                it.readUtf8()
            }
            // An empty file is handled like an I/O failure, so it gets the current time as
            // first-run date; parse failures use the directory's time instead.
            if (string.isEmpty()) {
                throw IOException()
            }
            jsonx.decodeFromString<Storage>(string)
        } catch (e: Throwable) {
            val onboarding = if (suppressOnboarding) Onboarding.finished else Onboarding.empty
            if (isInstall) {
                Storage(onboarding = onboarding, firstRunDate = null)
            } else {
                when (e) {
                    is FileNotFoundException, is IOException -> Storage(onboarding = onboarding, firstRunDate = Clock.System.now().toISOString())
                    else -> Storage(onboarding = onboarding, firstRunDate = firstRunDate().toISOString())
                }
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    internal fun saveStorage() {
        val fileExists = fileSystem.exists(storageFile)

        // Resets an existing file's attributes to normal before the sink reopens it.
        if (OS.isWindows() && fileExists) {
            Win32Integration.setFileAttributesNormal(storageFile.toFile())
        }

        if (!fileExists) {
            storageFile.parent?.let {
                fileSystem.createDirectories(it)
            }
        }

        // Store Storage
        try {
            // mustCreate is false, so an existing file is overwritten with the latest JSON.
            fileSystem.sink(storageFile, false).buffer().use {
                it.writeUtf8(json.encodeToString(storage.value))
            }
        } catch (e: IOException) {
            // Keep collecting; the next change writes the file again.
        }
    }
}
