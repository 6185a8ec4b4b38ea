package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class SpaceInstanceVerifier(private val downloadManager: DownloadManager) {

    suspend fun verify(instanceUrl: String): String {
        val trimmedInstanceUrl = instanceUrl.trim()
        val spaceUrl = if (trimmedInstanceUrl.startsWith("http://") || trimmedInstanceUrl.startsWith("https://")) {
            trimmedInstanceUrl
        } else {
            "https://$trimmedInstanceUrl"
        }

        try {
            val httpSpaceUrl = spaceUrl.toHttpUrl()
            val domain = retrieveDomain(httpSpaceUrl)

            verifySpaceUrl(domain)

            return domain
        } catch (e: InvalidUrlException) {
            Logger.warn("Invalid Space URL '$spaceUrl': ${e.message}")
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.warn(e, "Something went wrong while checking Space URL '$spaceUrl'")
            throw InvalidUrlException("Invalid URL")
        }
    }

    private suspend fun verifySpaceUrl(url: String) {
        val downloadSession = downloadManager.createSession()
        // Only the first element of the returned pair is checked, and any result other than
        // NotConnected or Failed counts as a valid instance.
        val downloadResult = downloadSession.getAsync("$url/healthcheck", 1024).first
        if (downloadResult is DownloadResult.NotConnected) {
            throw InvalidUrlException("Server is unavailable")
        } else if (downloadResult is DownloadResult.Failed) {
            throw InvalidUrlException("This is not a valid Space instance")
        }
    }

    // The port is left out only for HTTPS on its default port 443
    private fun retrieveDomain(httpSpaceUrl: HttpUrl): String {
        val domain = "${httpSpaceUrl.scheme}://${httpSpaceUrl.host}"
        return if (httpSpaceUrl.scheme == "https" && httpSpaceUrl.port == 443) domain else "$domain:${httpSpaceUrl.port}"
    }
}
