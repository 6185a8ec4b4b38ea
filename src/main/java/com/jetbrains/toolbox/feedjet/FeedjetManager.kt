/*
 * Handles toolbox links that carry a url query parameter by downloading the feed at that url,
 * parsing it and, when it holds exactly one item, offering that item to the user. The handle
 * method fetches with an HTTP client from a new download session, parses the body with the feed
 * loader, converts the optional icon and builds a ToolBuild. That build is shown by swapping the
 * global modal UI state, while failures end as logged warnings and, in most cases, localized error
 * notifications.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.FeedV1Json
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import java.net.URI
import okhttp3.Request
import org.tinylog.kotlin.Logger

/**
 * Registered by [Module.kt]
 */
class FeedjetManager(
    private val downloadManager: DownloadManager,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val imageManager: ImageManager,
    private val uiGlobalState: UIGlobalState,
    private val i18n: I18n
    ) : ProtocolHandler {

    /**
     * The host must equal toolbox and the path only needs to start with /feedjet, so a path such
     * as /feedjet-extra also matches; the scheme is not checked.
     */
    override fun canHandle(uri: URI) = uri.host == "toolbox" && uri.path.startsWith("/feedjet")

    /**
     * - Downloads the url from the query
     * - Parses the downloaded file as FeedV1Json
     * - Expects exactly one Item in this feedjet
     * - Switches a normal UI state to the feedjet item state
     */
    override suspend fun handle(uri: URI) {
        // A link with no url parameter returns at once, with no log entry and no notification.
        val url = uri.parseQuery()["url"] ?: return
        Logger.info("Processing feedjet from url $url")
        val call = downloadManager.createSession().httpClient.newCall(Request.Builder().get().url(url).build())
        val response = call.await()
        if (response.isSuccessful) {
            Logger.debug("Downloaded feed $url")
            val rawData: FeedV1Json? = try {
                // The stream is closed by use once parsing ends; a missing body gives null,
                // handled below, and any thrown error ends with a notification.
                response.body?.byteStream()?.use { applicationFeedJSONLoader.parse(url, it) }
            } catch (e: Throwable) {
                Logger.warn(e, "Unable to parse feed from $url")
                notifications.showErrorMessage(i18n.tr("Cannot read package description"))
                return
            }
            if (rawData == null) {
                Logger.warn("Response body is null for $url")
                return
            }
            val feedItems = rawData.feedItems
            val size = feedItems.size
            Logger.info("Found $size feed items in feedjet $url")
            for (item in feedItems) {
                Logger.debug(item.presentableFullNameAndVersionAndBuild)
            }
            Logger.debug("End of feedjet $url")

            // Zero items and several items are both rejected, so one link offers at most one
            // build.
            if (size != 1) {
                Logger.warn("Expected exactly ONE feed item in feedjet")
                notifications.showErrorMessage(i18n.tr("Wrong feedjet file format, expected exactly one item"))
                return
            }

            val item = rawData.feedItems.first()
            Logger.info("Asking user permission to install" + item.presentableFullNameAndVersionAndBuild)
            // An item without an icon gives a null image.
            val image = item.icon?.let { imageManager.convert(it) }
            val toolBuild = ToolBuild.of(item, image, DefaultApplicationQuality, MaxApplicationMajorVersion)
            uiGlobalState.updateState {
                // Only a Normal state is replaced; if another modal state is active, the item is
                // dropped without notice.
                if (it is UIModalState.Normal)
                    UIModalState.FeedjetItem(toolBuild)
                else
                    it
            }

        } else {
            Logger.warn("Unable to download feed from $url: ${response.message}")
            // A proxy authentication failure is logged but shows no error notification.
            if(response.message != "Failed to authenticate with proxy") {
                notifications.showErrorMessage(i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to response.message))
            }
            response.close()
        }
    }
}
