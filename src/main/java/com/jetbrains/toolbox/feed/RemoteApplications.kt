/*
 * Keeps the current remote application feed in a state flow and replaces it on each refresh. The
 * flow starts with a bundled feed read from resources and cut down by the preloaded-feed filters.
 * A refresh runs LoadRemoteFeed and publishes its result, or an empty feed if there is none.
 * loadRemoteFeedInternal downloads feed data, applies each feed filter in turn, builds the
 * RemoteFeed and hands per-application build mappings to buildMapper. Custom feeds can also be
 * loaded from a URI or a local file. A one-permit semaphore starts taken and is released after the
 * first update.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class RemoteApplications(
  private val feedFilterManager: FeedFilterManager,
  internal val feedFilterProviders: Iterable<FeedFilterProvider>,
  internal val feedLocationProvider: FeedLocationProvider,
  private val capabilities: Capabilities,
  private val linkUpdater: LinkUpdater,
  internal val applicationFeedDownloader: FeedDownloader,
  private val buildMapper: BuildMapper,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val settingsManager: SettingsManager,
): ApplicationsRefreshStep, RemoteApplicationsAccess {
  override val refreshStepId: ApplicationsRefreshStepId = ApplicationsRefreshStepId.FEED

  /**
   * Runs during construction, so preloadFeedFromResources may only rely on the constructor
   * properties, which are already assigned at this point.
   */
  private val myRemoteFeed = MutableStateFlow(preloadFeedFromResources())
  override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

  /**
   * Starts with its only permit taken; the permit is given back once the first feed update has finished,
   * see [releaseFeedLoadLock].
   */
  private val myFirstFeedLoadLock = Semaphore(1, 1)

  /**
   * Downloads the single given location and returns an empty feed when it yields no items,
   * patches, services or PO URLs. The last argument is an empty list, where loadRemoteFeedInternal
   * passes the feed locations it used.
   */
  internal suspend fun loadCustomFeedFromRemote(feedUri: URI): RemoteFeed {
    // URI.toURL throws IllegalArgumentException for a non-absolute URI and MalformedURLException
    // for an unknown scheme, and these reach the caller.
    val feedLocation = feedUri.toURL().toString()
    val locations = listOf(FeedLocation(feedLocation))
    val results = applicationFeedDownloader.updateFeeds(locations)

    if (results.feedItems.isEmpty() && results.patchItems.isEmpty() && results.services.isEmpty() && results.poUrls.isEmpty()) {
      Logger.error { "Unable to load custom feed from ${feedUri}, it's empty" }
      return RemoteFeed.empty()
    }

    return RemoteFeed(results.feedItems, results.patchItems, results.services, results.poUrls, FEED_NOT_FROM_TBE, emptyMap(), emptyList())
  }

  /**
   * Returns an empty feed if the file is missing or if reading or parsing throws any Exception.
   * That includes the error() raised for an unsupported extension.
   */
  internal fun loadCustomFeedFromFile(path: Path): RemoteFeed {
    if (!path.toFile().exists()) {
      Logger.error { "Unable to load custom feed from file: ${path}, file doesn't exist" }
      return RemoteFeed.empty()
    }
    Logger.info { "Loading from ${path}" }
    try {
      fun buildParser(path: Path): FeedV1Json {
        return FileSystem.SYSTEM.read(path) {
          // Dispatches on the extension that extensionWithoutDot reports. "feed" goes to the JSON
          // feed parser and "signed" goes to applicationFeedJSONLoader.
          when (path.extensionWithoutDot) {
            "feed" -> {
              buildFeedParser().parse(inputStream())
            }
            "signed" -> {
              applicationFeedJSONLoader.parse(path.toString(), inputStream())
            }
            else -> error("Feed files other that .feed or .feed.xz.signed are not supported")
          }
        }
      }

      val feedV1 = buildParser(path)

      Logger.info {
          "File has been loaded and parsed: " +
          "(feedItems = ${feedV1.feedItems.size}, " +
          "patches = ${feedV1.patches.size}, " +
          " poUrls = ${feedV1.poUrls.size}, " +
          " source = ${FEED_NOT_FROM_TBE}, " +
          " enterprisePluginHashes = empty)"
      }

      return RemoteFeed(feedV1.feedItems, feedV1.patches, feedV1.services, feedV1.poUrls, FEED_NOT_FROM_TBE, emptyMap(), emptyList())
    }
    catch (t: Exception) {
      Logger.error(t, "Unable to load custom feed from $path")
      return RemoteFeed.empty()
    }
  }

  /**
   * Builds a new parser on each call, configured with the capabilities, the OS filter and the
   * link-updating mappers. The feed filter drops items whose package type is Unknown.
   */
  private fun buildFeedParser() = JsonFeedParser {
    this.capabilities = this@RemoteApplications.capabilities
    osFilter = ::buildFeedParserOsFilter
    feedFilter = { feedItem -> feedItem.`package`.type != ApplicationPackageType.Unknown }
    locationMapper = buildFeedParserLocationMapper(linkUpdater)
    feedMapper = buildFeedParserFeedMapper(linkUpdater)
  }

  /**
   * Any failure ends in the catch below with an all-empty feed, whether the resource is missing,
   * parsing fails or a filter throws. Patches are always dropped from the preloaded feed.
   */
  private fun preloadFeedFromResources(): RemoteFeed {
    val start = TimeSource.Monotonic.markNow()
    Logger.debug { "Starting preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

    return try {
      val parser = buildFeedParser()
      val resource = feedLocationProvider.feedFromResources()

      // use closes the resource stream whether parsing succeeds or throws.
      val feed = (javaClass.getResourceAsStream(resource)
                  ?: error("Failed to load bundled feed: '$resource' resource not found")).use { input ->
        try {
          parser.parse(input)
        }
        catch (t: Throwable) {
          Logger.debug(t) { "Failed to parse JSON document. ${t.message}" }
          // Rewraps the parse failure so that the outer catch logs it as an error with the parse
          // message attached.
          throw Exception("Failed to parse JSON. ${t.message}", t)
        }
      }

      Logger.debug {
        buildString {
          append("Parsed feed from $resource: ")
          append("feed generation time: ${feed.feedGenerationTime}, ")
          append("includes: ${feed.includedFeeds.size}, ")
          append("items: ${feed.feedItems.size}, ")
          append("services: ${feed.services.size}, ")
          append("patches: ${feed.patches.size}")
        }
      }
      Logger.debug { "Finished parsing bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

      // Providers that return null are skipped. With no filters, the fold below returns the parsed
      // items unchanged.
      val filters = feedFilterProviders
        .mapNotNull { it.getFeedFilterForPreloadedFeed() }

      // every filter keeps only the items its allowed tools match; a filter without allowed tools keeps nothing
      val feedItemsFiltered = filters.fold(feed.feedItems) { items, filter ->
        items.filter { feedItem ->
          filter.allowedTools?.let { allowedTools ->
            allowedTools.matches(feedItem.applicationType, feedItem.build)
          } ?: false
        }
      }

      return RemoteFeed(
        feedItemsFiltered,
        emptyList(),
        feed.services,
        feed.poUrls,
        if (filters.any { it.fromTbe }) FEED_FROM_TBE else FEED_NOT_FROM_TBE,
        emptyMap(),
        emptyList(),
      )
        .also {
          Logger.debug { "Finished preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }
        }
    }
    catch (t: Throwable) {
      Logger.error(t, "Unable to load bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)")
      RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap(), FEED_NOT_FROM_TBE, emptyMap(), emptyList())
    }
  }

  /**
   * CancellationException is rethrown so that coroutine cancellation propagates instead of
   * becoming a failed Result. Any other Throwable becomes Result.failure.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
    return try {
      updateRemoteFeed(reason)
      Result.success(Unit)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      Result.failure(t)
    }
  }

  /**
   * Reads the internal settings once per refresh. If load throws, the exception leaves before the
   * flow is updated or the lock is released.
   */
  override suspend fun updateRemoteFeed(reason: ModelUpdateReason?) {
    val settings = settingsManager.settings.value.internal
    val remoteFeed = withAppendedLogPrefix("Feed refresh (${settings.toolFeedSource})") {
      LoadRemoteFeed(settings, this@RemoteApplications, reason).load()
    }

    // A null load result clears the published feed rather than keeping the previous one.
    myRemoteFeed.value = remoteFeed ?: RemoteFeed.empty()
    releaseFeedLoadLock()
  }

  /**
   * Continues even when no feed locations are configured, and then produces a feed built from the
   * empty download result.
   */
  internal suspend fun loadRemoteFeedInternal(reason: ModelUpdateReason?): RemoteFeed {
    Logger.debug("Started fetching applications feeds: remote")

    val (feedFilters, feeds, latestResults) = downloadFeedData(reason)

    val results = latestResults
    val areResultsEmpty = results.feedItems.isEmpty() && results.patchItems.isEmpty() && results.services.isEmpty()
    if (feeds.isEmpty()) {
      Logger.info("Continuing with empty feed locations list")
    } else if (!results.success || areResultsEmpty) {
      Logger.warn("Feed update return an empty result, not updating current feed items")
      errorResult("Downloaded feed were empty")
    }

    // Filters are applied in provider order, each one to the output of the previous. With no
    // filters, the raw results pass through unchanged.
    val filteredResults = feedFilters.fold(results) { acc, next ->
      feedFilterManager.filter(acc, next)
    }

    val feedItems = filteredResults.feedItems
    val services = filteredResults.services
    val patches = filteredResults.patchItems
    val enterprisePluginHashes = filteredResults.enterprisePluginHashes

    val fromTbe = feedFilters.any { it.fromTbe }

    Logger.info("Feed update finished (fromTbe=$fromTbe), found: ${feedItems.size} items, ${patches.size} patches")

    // The locations passed last are the ones that downloadFeedData reads back on the next refresh
    // to re-download speculatively.
    val remoteFeed = RemoteFeed(feedItems, patches, services, filteredResults.poUrls, if (fromTbe) FEED_FROM_TBE else FEED_NOT_FROM_TBE, enterprisePluginHashes, feeds)

    // Updates buildMapper before the caller publishes the feed.
    mapBuildNumbers(remoteFeed)

    return remoteFeed
  }

  /**
   * Semaphore.release throws IllegalStateException when permits would exceed one. Two updates that
   * both see zero permits can race here, and the second release is swallowed.
   */
  private fun releaseFeedLoadLock() {
    if (myFirstFeedLoadLock.availablePermits == 0) {
      try {
        myFirstFeedLoadLock.release()
      } catch (_: IllegalStateException) {
        // ignored
      }
    }
  }

  /**
   * Groups items by application type, keeps only items that have an ordinal build, and drops types
   * left empty. For example, app A with ordinals 5 and null gives one mapping, and app B with only
   * null is omitted.
   */
  private fun mapBuildNumbers(remoteFeed: RemoteFeed) {
    fun createBuildMappingIfPossible(feedItem: RemoteFeedItem): BuildMapper.BuildMapping? {
      val ordinal = feedItem.ordinalBuild
      return ordinal?.let { BuildMapper.BuildMapping(feedItem.build, ordinal) }
    }

    val buildMappingPerApp = remoteFeed.feedItems
      .groupBy { it.applicationType }
      .mapValues { (_, feedItems) -> feedItems.mapNotNull(::createBuildMappingIfPossible) }
      .filterValues { it.isNotEmpty() }

    buildMapper.setMapping(buildMappingPerApp)
  }

  /**
   * Returns the filters, the requested locations and their download results. Locations come from
   * the filters' feed lists, flattened, or from feedLocationProvider when no filter supplies any.
   */
  private suspend fun downloadFeedData(reason: ModelUpdateReason?): Triple<List<FeedFilter>, List<FeedLocation>, ApplicationFeedDownloaderResult> {
    // A non-empty list from the previous feed enables the speculative path below.
    val currentFeedUris = myRemoteFeed.value.usedFeeds
    if (currentFeedUris.isNotEmpty()) {
      Logger.debug { "Speculatively re-using ${currentFeedUris.size} previous feed locations" }

      return coroutineScope {
        // Re-downloads the previous locations while the filters and current locations are
        // resolved, so that neither waits for the other.
        val deferredSpeculativeFeedsResult = async {
          applicationFeedDownloader.downloadFeeds(currentFeedUris, true)
        }

        val deferredFeedLocations = async {
          val feedFilters = feedFilterProviders
            .mapNotNull { it.getFeedFilter() }
          feedFilters to (feedFilters.mapNotNull { it.feeds }.nullIfEmpty?.flatten()
                          ?: feedLocationProvider.feeds(reason))
        }

        // awaitAll fails as soon as either deferred fails, and coroutineScope then cancels the
        // other one.
        listOf(deferredSpeculativeFeedsResult, deferredFeedLocations).awaitAll()

        val speculativeFeedsResult = deferredSpeculativeFeedsResult.await()
        val (feedFilters, nullIfEmpty) = deferredFeedLocations.await()

        val feedLocations: List<FeedLocation> = nullIfEmpty
        val locations = feedLocations.toSet()

        // The overall success flag is true if any download batch succeeded.
        var feedsSuccessResponse = speculativeFeedsResult.success

        val parseResults = speculativeFeedsResult.parseResults.toMutableList()

        val parsedLocations = parseResults.map { it.originalLocation }.toSet()

        // Locations that were neither parsed now nor used by the previous feed still have to be downloaded.
        val outstandingLocations = locations.filterNot { parsedLocations.contains(it) || currentFeedUris.contains(it) }
        if (outstandingLocations.isNotEmpty()) {
          Logger.debug { "Must download feeds from additional locations: [${outstandingLocations.joinToString()}]" }
          val additionalResults = applicationFeedDownloader.downloadFeeds(outstandingLocations, true)
          feedsSuccessResponse = feedsSuccessResponse || additionalResults.success
          additionalResults.parseResults.forEach(parseResults::add)
        }

        // only what we asked to look for
        val completeResults = parseResults.filter { locations.contains(it.originalLocation) }
        Triple(feedFilters, feedLocations, ApplicationFeedDownloaderResult.Factory.create(feedsSuccessResponse, completeResults))
      }
    }
    else {
      val feedFilters = feedFilterProviders
        .mapNotNull { it.getFeedFilter() }
      val feedLocations = feedFilters.mapNotNull { it.feeds }.nullIfEmpty?.flatten()
        ?: feedLocationProvider.feeds(reason)

      // Without previous locations, everything is downloaded in one updateFeeds call.
      return Triple(feedFilters, feedLocations, applicationFeedDownloader.updateFeeds(feedLocations, true))
    }
  }
}
