/*
 * Runs FileDownloaderImpl against a JDK HttpServer on loopback, with a hand-written
 * DownloadManager and a DownloadSession whose only working member is an OkHttp client with a disk
 * cache. Session is a coroutine context element under the DownloadSession key, and the manager
 * returns the same Session from every createSession. The first test checks that a fresh download
 * lands byte for byte at the target. The second writes the complete file first, serves a response
 * with no body and passes -1 as the size, then checks the size reported back.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/** A package served by a local HTTP server is downloaded by FileDownloaderImpl into the download cache. */
class FileDownloaderTest {
    /**
     * Only the HTTP client and createNewRequest are usable; every other request method throws.
     */
    private class Session(cacheDir: Path) : AbstractCoroutineContextElement(DownloadSession), DownloadSession {
        /**
         * The response cache holds up to 1,000,000 bytes in cacheDir.
         */
        override val httpClient = OkHttpClient.Builder().cache(Cache(cacheDir.toFile(), 1_000_000)).build()
        /**
         * Delegates to the overload that takes a header map, passing no headers and ignoring
         * authorization and eTag.
         */
        override suspend fun createNewRequest(url: String, authorization: String?, eTag: String?, noCache: Boolean): Request.Builder =
            createNewRequest(url, emptyMap(), noCache)
        /**
         * error throws IllegalStateException, so a download path that reaches any of these methods
         * fails the test instead of passing silently.
         */
        override suspend fun getAsync(url: String, maxsize: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean) = error("not used")
        override suspend fun post(url: String, params: Map<String, String>, headers: Map<String, String>, followRedirect: Boolean) = error("not used")
        override suspend fun post(url: String, body: JsonObject, headers: Map<String, String>, followRedirect: Boolean) = error("not used")
        override suspend fun delete(url: String, params: Map<String, String>, headers: Map<String, String>) = error("not used")
    }

    @Test
    fun downloadLandsInCache() = runBlocking {
        // Each repetition is 20 bytes (9 + 1 + 9 + 1), so the payload is 10,000 bytes.
        val payload = "#!/bin/sh\necho tool\n".repeat(500).toByteArray()
        // Port 0 lets the OS choose a free port, and a backlog of 0 selects the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/tool.tar.gz") { exchange ->
            exchange.sendResponseHeaders(200, payload.size.toLong())
            // Closing the body stream completes the exchange.
            exchange.responseBody.use { it.write(payload) }
        }
        server.start()
        try {
            val cache = Files.createTempDirectory("download").toOkioPath()
            val manager = downloadManager(cache)
            // The target lies inside the same directory as the download cache.
            val target = cache / "tool.tar.gz"
            val url = "http://${server.address.hostString}:${server.address.port}/tool.tar.gz"
            // The download blocks on network and file I/O, so it runs on the IO dispatcher rather
            // than on runBlocking's thread.
            val result = withContext(Dispatchers.IO) {
                // The expected size, 10,000, is passed with the request, and progress starts at 0.
                manager.withSession { manager.fileDownloader.getFile(url, target, payload.size.toLong(), ActionProgress(0, notr("Downloading"))) }
            }
            // The message includes the actual result, so a Failed result shows its details.
            assertTrue(result is DownloadResult.Downloaded, "result: $result")
            // Arrays compare by identity, so both sides are turned into lists to compare the
            // bytes.
            assertEquals(payload.toList(), FileSystem.SYSTEM.read(target) { readByteArray() }.toList())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a file already complete on disk reports its size when the size is unknown`() = runBlocking {
        val payload = "#!/bin/sh\necho tool\n".repeat(500).toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/tool.tar.gz") { exchange ->
            exchange.responseHeaders.set("Content-Length", payload.size.toString())
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val cache = Files.createTempDirectory("download").toOkioPath()
            val manager = downloadManager(cache)
            val target = cache / "tool.tar.gz"
            // The complete file is already at the target before the request starts.
            FileSystem.SYSTEM.write(target) { write(payload) }
            val url = "http://${server.address.hostString}:${server.address.port}/tool.tar.gz"
            val result = withContext(Dispatchers.IO) {
                // -1 passes the expected size as unknown.
                manager.withSession { manager.fileDownloader.getFile(url, target, -1, ActionProgress(0, notr("Downloading"))) }
            }
            // The reported size is the 10,000 bytes already on disk; any result other than
            // Downloaded fails the cast.
            assertEquals(payload.size.toLong(), (result as DownloadResult.Downloaded).downloadedSize)
        } finally {
            server.stop(0)
        }
    }

    /** A download manager over [cache] whose sessions use a plain HTTP client. */
    private fun downloadManager(cache: Path): DownloadManager {
        // The HTTP cache sits under cache/http, and this one session serves every createSession
        // call.
        val session = Session(cache / "http")
        return object : DownloadManager {
            // A getter reads downloader when it is called, after the object is fully built, even
            // though the property is declared below.
            override val fileDownloader: FileDownloader get() = downloader
            override val downloadDirectory = cache
            override suspend fun createSession(): DownloadSession = session
            // Cleanup does nothing, so files in the temp directory stay in place during the test.
            override suspend fun cleanupDownloadDirectory(isKeepCurrentSession: Boolean) = Unit
            override val networkDownloadTimeout = DEFAULT_DOWNLOAD_TIMEOUT
            // The downloader is given this manager, so it gets its sessions and download directory
            // from the object being built.
            val downloader = FileDownloaderImpl(this, FileSystem.SYSTEM, CoroutineScope(Dispatchers.IO))
        }
    }
}
