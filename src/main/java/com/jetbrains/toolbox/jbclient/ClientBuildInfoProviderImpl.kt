/*
 * Resolves the client build for an IntelliJ counterpart by fetching a signed feed named after its
 * build number. Settings and the active accounts pick one feed location, and the link updater may
 * rewrite it. The feed downloader then fetches it, and the first feed item becomes a ToolBuild
 * with the default quality and the maximum major version. Other counterpart kinds, or a result
 * with no items, give null.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tools.model.ToolBuild

class ClientBuildInfoProviderImpl(
    private val settingsManager: SettingsManager,
    private val feedDownloader: FeedDownloader,
    private val linkUpdater: LinkUpdater,
    private val accountManager: AccountManager
) : ClientBuildInfoProvider {

    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        if (version !is ToolCounterpart.IntelliJToolCounterpart) return null
        val feedPath = "feeds/v1/jetbrains-client_${version.build}.feed.xz.signed"

        // The settings and both active accounts are read from their current values on each call,
        // so a change applies to the next lookup.
        val useStaging = settingsManager.settings.value.internal.useStaging
        val jbAccount = accountManager.jba.activeAccount.value
        val hasInternalJbAccount = jbAccount?.isInternal() ?: false

        val tbeAccount = accountManager.enterprise.activeAccount.value

        // Production feed unless staging is on; staging needs an enterprise or internal account,
        // and otherwise there is no feed. The system property "toolbox.client.feedRoot" points the
        // production feed at another server (a local stand-in).
        val feed = when {
            // takeIf drops a blank property, so a value of only spaces falls back to the built-in
            // root, just like an unset one.
            !useStaging -> FeedLocation("${System.getProperty("toolbox.client.feedRoot")?.takeIf { it.isNotBlank() } ?: "https://download.example/toolbox/"}$feedPath")
            tbeAccount != null || hasInternalJbAccount -> FeedLocation("https://secure.staging.example/$feedPath")
            else -> null
        }
        // With staging on and neither account present, this list is empty, and updateFeeds is
        // still called with it.
        val feeds = listOfNotNull(feed).map { linkUpdater.updateIfNeeded(it) }

        val result = feedDownloader.updateFeeds(
            feedLocations = feeds
        )
        val feedItem = result.feedItems.firstOrNull() ?: return null

        return ToolBuild.of(
            feedItem,
            null,
            DefaultApplicationQuality,
            MaxApplicationMajorVersion
        )
    }

}
