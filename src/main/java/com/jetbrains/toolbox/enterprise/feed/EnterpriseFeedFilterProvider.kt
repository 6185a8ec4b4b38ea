/*
 * Provides the feed filter fetched from the enterprise server and keeps the last one in a state
 * flow shared through EnterpriseFeedFilterProviderCache. A fetch happens only when a machine
 * config exists and an enterprise account is active. Otherwise, or when the fetch or parse fails,
 * the cached filter is returned. Feed URLs that do not start with "http" are made absolute by
 * prefixing the normalized server URL.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

internal class EnterpriseFeedFilterProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseFeedFilterProviderCache: EnterpriseFeedFilterProviderCache
) : FeedFilterProvider {

    private val state: MutableStateFlow<FeedFilter?> = enterpriseFeedFilterProviderCache.cache

    override suspend fun getFeedFilter(): FeedFilter? {
        // Without a machine config the result is null, even if the cache holds a filter.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return null
        // With no active account the server is not contacted, and the last cached filter is
        // served.
        if (enterpriseAccountProvider.activeAccount.value == null) {
            return state.value
        }
        return try {
            val feedFilter =
                loadFeedFilter(machineConfig).addUrlPrefixToFeedsIfApplicable(machineConfig.tbeServerUrl)
            // Storing the fresh filter means later offline or failed calls fall back to it.
            state.emit(feedFilter)
            feedFilter
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Unexpected error occurred when fetching TBE Filters. Switching to caches.")
            state.value
        }
    }

    /**
     * Never fetches; returns the cached filter only while a machine config is present, otherwise
     * null.
     */
    override fun getFeedFilterForPreloadedFeed(): FeedFilter? {
        return enterpriseConfigManager.config.value?.machineConfig?.let {
            state.value
        }
    }

    /**
     * Example: prefix "srv" is normalized to "srv/", so the feed URL "feeds/a.json" becomes
     * "srv/feeds/a.json". URLs beginning with "http", including "https", are kept as they are. A
     * null feeds list stays null.
     */
    internal fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
        val prefixNormalized = normalizeLink(prefix)
        return this.copy(feeds = this.feeds?.map {
            if (!it.url.startsWith("http")) {
                it.addUrlPrefix(prefixNormalized)
            } else {
                it
            }
        })
    }

    private fun FeedLocation.addUrlPrefix(prefix: String): FeedLocation = this.copy(url = prefix + url)

    // Ensures exactly one trailing slash
    private fun normalizeLink(url: String): String = url.removeSuffix("/") + "/"

    private suspend fun loadFeedFilter(machineConfig: TbeMachineConfig): FeedFilter {
        Logger.debug("TBE Filter loading has been started")

        val downloadSession = downloadManager.createSession()
        val url = buildToolsUrl(machineConfig)

        // The download is given a limit of 5 * 1024 * 1024 = 5242880 bytes.
        val (result, content) = downloadSession.getAsync(url, 5L * 1024 * 1024)

        if (!result.isSuccessful) {
            errorResult("Could not download TBE Filter from $url, reason: $result")
        }

        // A decode failure is passed to errorResult with the original exception attached as its
        // cause.
        val feedFilterDto = try {
            jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
        } catch (e: Exception) {
            errorResult("Failed to parse TBE Filter response: ${e.message}", e)
        }

        Logger.info("TBE Filter received: includes ${feedFilterDto.tools.size} tools")
        Logger.debug { "TBE Filter received contents: $feedFilterDto" }

        return feedFilterDto.toFeedFilter()
    }

    /**
     * The request URL is the normalized server URL plus "api/tools", with the enterprise settings
     * request added by addEnterpriseSettingsRequest. toHttpUrl throws on a malformed server URL,
     * which getFeedFilter's catch turns into the cached value.
     */
    private fun buildToolsUrl(machineConfig: TbeMachineConfig): String =
        (normalizeLink(machineConfig.tbeServerUrl) + "api/tools").toHttpUrl().newBuilder()
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .build()
            .toString()

}
