/*
 * Stores enterprise Toolbox settings as pretty-printed JSON in one file on an okio file system.
 * Reads, writes and deletes all run under one shared Mutex, so calls on the same instance never
 * overlap. A failed read yields null, while a failed write or delete is only logged.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

class EnterpriseToolboxSettingsStorage(
    private val fileSystem: FileSystem,
    private val path: Path
) {
    private val json = Json {
        // Defaults are written too, so the file holds every field's value.
        encodeDefaults = true
        prettyPrint = true
    }

    private val lock = Mutex()

    suspend fun getSettings(): EnterpriseToolboxSettings? = lock.withLock<EnterpriseToolboxSettings?> {
        if (fileSystem.exists(path)) {
            try {
                fileSystem.source(path).buffer().use {
                    json.decodeFromBufferedSource<EnterpriseToolboxSettings>(it)
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops instead of reporting
                // missing settings.
                throw c
            } catch (t: Throwable) {
                // unreadable settings are treated as absent
                null
            }
        } else {
            null
        }
    }

    suspend fun saveSettings(settings: EnterpriseToolboxSettings): Unit = lock.withLock {
        try {
            // The parent directory is created first; a path without a parent throws here and is
            // only logged.
            fileSystem.createDirectories(path.parent!!)
            fileSystem.sink(path, mustCreate = false).buffer().use {
                json.encodeToBufferedSink<EnterpriseToolboxSettings>(settings, it)
            }
        } catch (e: Throwable) {
            Logger.error(e, "Unable to save TBE settings for Toolbox")
        }
    }

    suspend fun removeSettings(): Unit = lock.withLock {
        try {
            // Checking first makes removing an absent file a no-op.
            if (fileSystem.exists(path)) {
                fileSystem.delete(path)
            }
        } catch (e: Throwable) {
            Logger.error(e, "Unable to remove TBE settings for Toolbox")
        }
    }
}
