/*
 * Manages one shared download session and the on-disk download cache. createSession builds a
 * DownloadSessionImpl lazily under a mutex and keeps it only through a weak reference, so a
 * session nobody else holds can be collected and rebuilt on the next call. Two coroutines started
 * at construction call resetSession when proxy, network or advanced settings change or when
 * certificates change; resetSession closes the session if it is Closeable and clears the reference
 * under the same lock. cleanupDownloadDirectory first evicts the live session's HTTP cache
 * entries, then deletes files in the download directory, either all of them or only those older
 * than the configured TTL.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.Closeable
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val regionUrlMapperInterceptor: Interceptor?,
    private val authInterceptors: List<AuthInterceptor>,
    private val wellKnownPaths: WellKnownPaths,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val dispatcher: Dispatcher,
    coroutineScope: CoroutineScope,
) : BasicDownloadManager {
    /**
     * Serializes createSession and resetSession so that a reset cannot interleave with building a
     * new session.
     */
    private val lock = Mutex()
    /**
     * Holds the session weakly. Once it is collected, get() returns null and the next
     * createSession builds a new one.
     */
    private var currentSession: WeakReference<DownloadSession> = WeakReference(null)

    init {
        coroutineScope.launch {
            settingsManager.settings
                .map { Triple(it.proxy, it.network, it.advanced) }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest {
                    Logger.info("Resetting download session on settings change")
                    resetSession()
                }
        }

        coroutineScope.launch {
            certificateManager.certificatesChanged.collectLatest {
                Logger.debug("Resetting download session on certificates change")
                resetSession()
            }
        }
    }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this, fileSystem, coroutineScope)

    private suspend fun resetSession() = lock.withLock {
        // A failed close is only logged. The reference is still cleared afterwards, so the next
        // createSession starts fresh.
        try {
            (currentSession.get() as? Closeable)?.close()
        } catch (e: Exception) {
            Logger.warn(e, "Failed to close session")
        }

        currentSession = WeakReference(null)
    }

    override suspend fun createSession() = lock.withLock {
        // Returns the existing session while it is still reachable.
        currentSession.get() ?: run {
            Logger.debug("Starting new download session")
            DownloadSessionImpl(
                settingsManager = settingsManager,
                certificateContext = certificateManager.currentContext(),
                proxyAuthenticator = proxyAuthenticator,
                downloadCacheLocation = downloadDirectory,
                regionUrlMapperInterceptor = regionUrlMapperInterceptor,
                authInterceptors = authInterceptors,
                customHeaderContributors = customHeaderContributors,
                dispatcher = dispatcher,
            ).also {
                // Stored weakly, so the caller's reference is what keeps the session alive.
                currentSession = WeakReference(it)
            }
        }
    }

    override val downloadDirectory: Path
        get() = wellKnownPaths.toolboxCacheLocation.resolve("download")

    /**
     * Cleans the download directory.
     *
     * This method first removes all urls from the HTTP cache of the current session, then
     * removes files in the download directory, except for the cache journal. If force is true,
     * all files are removed, regardless of their last modified time. Otherwise, files that are
     * older than the configured download cache time to live (TTL) are removed.
     *
     * @param force A boolean indicating whether to force the eviction of all files.
     */
    override suspend fun cleanupDownloadDirectory(force: Boolean) {
        Logger.info("Starting to clean download directory")
        // This is null when no session is alive or its client has no cache. In that case only the
        // file pass below runs, and it reads the reference without taking the lock.
        val cache = currentSession.get()?.httpClient?.cache
        if (cache != null) {
            cache.urls().let { urls ->
                while (urls.hasNext()) {
                    val url = urls.next()
                    try {
                        // Removing through the iterator evicts the entry. A failure for one URL is
                        // logged and the loop moves on to the rest.
                        urls.remove()
                    } catch (e: Exception) {
                        Logger.debug("Failed to remove url '$url' from cache: ${e.message}")
                    }
                }
            }
        }

        val cacheTimeToLive = settingsManager.settings.value.internal.downloadCacheTTL
        // For example, with a TTL of 7 days and a current time of day 10, the threshold is day 3,
        // and files last modified before day 3 are deleted.
        val evictionThreshold = clock.now() - cacheTimeToLive
        val cachedFiles = fileSystem.listOrNull(downloadDirectory)

        if (cachedFiles == null) {
            Logger.warn("List of the files inside the download directory can't be obtained")
        } else if (cachedFiles.isEmpty()) {
            Logger.info("There are no files in the download directory")
        }

        // When the listing is null, nothing is deleted.
        cachedFiles?.forEach {
            // journal - It's a file where cache stores list of files in the cache directory
            if (it.name.equals("journal")) return@forEach

            if (force) {
                try {
                    fileSystem.deleteRecursively(it)
                } catch (e: IOException) {
                    Logger.error(e, "Can't remove $it from the download cache")
                }
                return@forEach
            }
            // Files whose modification time can't be read are never deleted by the TTL rule.
            val metadata = fileSystem.metadataOrNull(it)
            val lastModified = metadata?.lastModifiedAtMillis?.let {
                Instant.fromEpochMilliseconds(it)
            }
            if (lastModified == null) {
                Logger.info("lastModifiedAtMillis can't be obtained for $it")
            }
            if (lastModified != null && lastModified < evictionThreshold) {
                try {
                    fileSystem.deleteRecursively(it)
                } catch (e: IOException) {
                    Logger.error(e, "Can't remove $it from the download cache")
                }
            }
        }
        Logger.info("Finishing to clean download directory")
    }

    /**
     * A zero or negative configured timeout falls back to DEFAULT_DOWNLOAD_TIMEOUT. A timeout of
     * 30s is returned unchanged.
     */
    override val networkDownloadTimeout get() = with(settingsManager.settings.value.network.timeout) {
        if (this <= Duration.ZERO) DEFAULT_DOWNLOAD_TIMEOUT else this
    }
}
