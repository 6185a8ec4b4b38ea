/*
 * Downloads a set of feeds under a lock and reuses earlier parsed results as a cache whose
 * per-eTag descriptors expire after a day. downloadFeeds first prunes the cached holders and runs
 * a ConcurrentDownloadSession. It then walks each requested feed through its included and internal
 * feeds, so that every result maps back to the requested location that reached it. Results outside
 * that map are dropped, and the rest become ParsedFeed entries and new FeedHolder records. The
 * cache is replaced only when the session succeeded or its error is suppressed.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.StorageManager
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

/**
 * Age limit for cached descriptors, checked against the clock at the start of every download.
 */
private val cacheValueTTL = 1.days
internal val downloadTimeout = 2.minutes
/**
 * Starting cache value, so the first call begins with no reusable holders.
 */
private val noCachedFeedData = emptyMap<FeedLocation, FeedHolder>()

/**
 * Updates feed documents safely by storing previously downloaded
 * parsed feeds and reusing them. Downloads and processes included feeds as well.
 */
class ApplicationFeedDownloader(
    private val internalFeedProvider: InternalFeedProvider,
    private val downloadManager: DownloadManager,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
    private val clock: Clock,
) : FeedDownloader {
    // Serializes calls so that two sessions never read and replace prevFeedDataRef at the same
    // time.
    private val updateFeedMutex = Mutex()
    private val prevFeedDataRef = AtomicReference(noCachedFeedData)

    override suspend fun updateFeeds(
        feeds: Iterable<FeedLocation>,
        speculative: Boolean
    ): ApplicationFeedDownloaderResult =
        downloadFeeds(feeds, speculative).run { ApplicationFeedDownloaderResult.Factory.create(this.success, parseResults) }

    override suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult {
        return updateFeedMutex.withLock {
            // The fresh Throwable makes the log entry carry the caller's stack trace.
            Logger.debug(Throwable(), "Update feeds under lock, ${feeds.joinToString()}")
            val now = clock.now()
            // The predicate is true only for descriptors cached within the last day. For example,
            // a descriptor cached at 10:00 passes at 09:59 the next day but fails at 10:01.
            val prevFeedData = prevFeedDataRef.get().mapValues {
                it.value.recreate(it.value.feed) { descriptor -> descriptor.cachedAt + cacheValueTTL >= now }
            }
            val status = FeedDownloadStatus()
            val session = ConcurrentDownloadSession(
                prevFeedData,
                feeds,
                Context(downloadManager.createSession(), status),
                storageManager,
                applicationFeedJSONLoader,
                internalFeedProvider,
                clock
            )

            session.process(speculative)
            val parseResults = ArrayList<ParsedFeed>()
            val feedData = HashMap<FeedLocation, FeedHolder>()
            // Use to filter out nested feeds added into the session
            // that were not requested
            val relevantFeeds = HashMap<FeedLocation, FeedLocation>()
            // Each requested feed maps to itself first, and the feeds it pulls in inherit that
            // requested location.
            for (feed in feeds) {
                visitFeed(session, relevantFeeds, feed)
            }
            for ((location, feed) in session.result) {
                // Filter out some nested feeds added using the original feed
                val originalLocation = relevantFeeds[location] ?: continue
                // A nested result is reported under the requested location that first reached it,
                // not under its own location.
                parseResults.add(ParsedFeed(originalLocation, feed.cachedAt, feed.eTag, feed.items))
                val eTag = feed.eTag
                if (eTag != null) {
                    val descriptor = FeedDescriptor(
                        feed.cachedAt,
                        parseInstantSafe(feed.items.feedGenerationTime),
                        eTag,
                    )
                    val prevData = prevFeedData[location]
                    if (prevData != null) {
                        // The predicate is true only for earlier descriptors with a different
                        // eTag, so the descriptor added next is the only one for this eTag.
                        val newHolder = prevData.recreate(feed) { it.eTag != eTag }
                        newHolder.add(descriptor)
                        feedData[location] = newHolder
                    } else {
                        feedData[location] = FeedHolder(feed, 4).apply {
                            add(descriptor)
                        }
                    }
                } else {
                    // With no eTag, no descriptor is recorded, and the earlier descriptors for
                    // this location are not carried over.
                    feedData[location] = FeedHolder(feed, 4)
                }
            }
            // On failure, the previous cache is kept unchanged, without this call's pruning, for
            // the next call.
            if (status.successful || status.suppressError) {
                // Success, update previous feed data
                prevFeedDataRef.set(feedData)
            }
            UpdateFeedResult(
                status.successful || status.suppressError,
                parseResults
            )
        }
    }

    // Depth-first walk. A key already in the map is never revisited, so cycles of included feeds
    // end, and the first requested feed to reach a shared feed claims it. A key with no session
    // result is still recorded, but the walk stops there.
    private fun visitFeed(
        session: ConcurrentDownloadSession,
        relevantFeeds: HashMap<FeedLocation, FeedLocation>,
        key: FeedLocation,
        originalLocation: FeedLocation = key
    ) {
        if (!relevantFeeds.contains(key)) {
            relevantFeeds[key] = originalLocation
            val feed = session.result[key] ?: return
            for (nestedFeed in feed.items.includedFeeds) {
                visitFeed(session, relevantFeeds, nestedFeed, originalLocation)
            }
            // Load internal feeds for this feed
            if (feed.items.properties["use_jb_cdn"] != null) {
                // Internal locations are added only for feeds whose properties contain use_jb_cdn.
                for (internalFeed in internalFeedProvider.getInternalFeedLocations()) {
                    visitFeed(session, relevantFeeds, internalFeed, originalLocation)
                }
            }
        }
    }
}

/**
 * Returns null when Instant.parse rejects the text, so the descriptor gets no generation time
 * instead of the update failing.
 */
internal fun parseInstantSafe(isoString: String): Instant? {
    return try {
        Instant.parse(isoString)
    } catch (e: IllegalArgumentException) {
        null
    }
}
