/*
 * Fetches the user's JetBrains Account license assets and decodes the JSON body into
 * JetBrainsUserLicenses. A lost connection or an unparseable body gives null, an unsuccessful
 * server response gives an empty license list, and anything else gives the decoded licenses.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.serialization.SerializationException
import org.tinylog.kotlin.Logger

class JBALicenseInfoDownloader(
    private val downloadManager: DownloadManager,
    private val jbaConfig: JetBrainsAccountConfig
) {
    // JetBrains Account
    suspend fun download(): JetBrainsUserLicenses? {
        val downloader = downloadManager.createSession()
        val url = jbaConfig.jbaAssetsUrl
        Logger.info("Getting JBA licenses at '${url}'")

        val (result, data) = downloader.getAsync(url, 1000000L)
        // NotConnected is tested before isSuccessful, so a network failure returns null instead of
        // reaching the else branch that reports no licenses.
        val licenses = when {
            result is DownloadResult.NotConnected -> {
                Logger.warn("Failed to get JBA licenses due to a network error: ${result.error}")
                null
            }
            result.isSuccessful -> try {
                jsonx.decodeFromString(JetBrainsUserLicenses.serializer(), String(data)).also {
                    Logger.info("JBA licenses: ${it.assets.joinToString { it.code }}")
                }
            } catch (e: SerializationException) {
                // Only SerializationException is caught here, and the raw body is logged to show
                // what failed to decode.
                Logger.error("Failed to parse the JBA license server response: '${String(data)}'")
                null
            }
            else -> {
                // Server returned not successful response
                // say user has no licenses
                Logger.error("Failed to get JBA licenses due to a server error: $result")
                JetBrainsUserLicenses(emptyList())
            }
        }

        return licenses

    }
}
